/*
 * A PersistentStore for tickets: it saves one ticket or a batch for an account, deletes by ticket
 * id, and finds an option by type and id.
 */
package com.norsato.chezhang.ticket.service;

import com.norsato.chezhang.ticket.TicketOption;
import com.norsato.tern.ext.PersistentStore;

import java.util.List;

/**
 * 票务管理
 * 
 */
public interface TicketStore extends PersistentStore {

	public boolean saveTicket(String accountId, String orderId, double price,
			boolean isOnline);

	boolean saveTickets(String accountId, List tickets, List records);

	public boolean deleteTicket(String ticketId);

	public TicketOption findOption(String type, int id);

}
