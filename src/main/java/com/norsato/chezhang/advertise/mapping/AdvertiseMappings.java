/*
 * Marker interface that gives advertise mappings the entity-context contract and adds no members.
 */
package com.norsato.chezhang.advertise.mapping;

import com.norsato.tern.ext.EntityContext;

public interface AdvertiseMappings extends EntityContext {

}
