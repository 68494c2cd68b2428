/*
 * Immutable option holding a code, a display label and a numeric type, all fixed at construction.
 */
package com.norsato.chezhang.ticket;

/**
 * 票务过程中出现的一些选项
 * 
 */
public final class TicketOption {
	public final String code, label;
	public final int type;

	public TicketOption(String code, String label, int type) {
		this.code = code;
		this.label = label;
		this.type = type;
	}
}
