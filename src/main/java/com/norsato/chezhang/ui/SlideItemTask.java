/*
 * Runs the delayed row slide posted by OperationClickListener. It builds a SlideItem from the
 * saved holder's nameClickView and position and passes it to the adapter's slideItem.
 */
package com.norsato.chezhang.ui;

final class SlideItemTask implements Runnable{
	final OperationClickListener listener;
	private final XianquanActivity.RouteItemHolder rowHolder;
	private final int position;
	SlideItemTask(OperationClickListener listener,XianquanActivity.RouteItemHolder holder,int pos){
		position=pos;
		rowHolder=holder;
		this.listener=listener;
	}
	@Override
	public void run(){
		// Uses the position captured at click time, not the holder's current position.
		listener.owner.slideItem(listener.owner.activity.new SlideItem(rowHolder.nameClickView,position));
	}
}
