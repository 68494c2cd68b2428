/*
 * Marker interface that gives promo mappings the entity-context contract and adds no members.
 */
package com.norsato.chezhang.promo.mapping;

import com.norsato.tern.ext.EntityContext;

public interface PromoMappings extends EntityContext {

}
