/*
 * Describes a route from origin to destination through a list of stops, with a price and a name,
 * as plain get/set fields.
 */
package com.norsato.chezhang.sns.params;

import java.util.List;

final public class TravelPlan{

    private String origin; //起点
    public final String getOrigin(){ return origin; }
    public final void setOrigin(String origin) {
        this.origin = origin;
    }

    private String destination; //终点
    public final String getDestination() {
        return this.destination;
    }
    public final void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Raw List with no element type, so callers cast what they read; the getter hands back the
     * stored reference itself.
     */
    private List stops; //途经站
    public final List getStops() {
        return this.stops;
    }
    public final void setStops(List stops) {
        this.stops = stops;
    }

    /**
     * Primitive double, so a plan whose price was never set reports 0.0.
     */
    private double price; //价格
    public final double getPrice(){
       return price;
    }
    public final void setPrice(double price){
       this.price=price;
    }
    private String name;
    public final String getName(){
       return name;
    }
}
