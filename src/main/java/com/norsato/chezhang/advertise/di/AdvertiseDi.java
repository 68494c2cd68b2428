/*
 * Marker dependency type for advertise records that adds nothing to BusinessDi.
 */
package com.norsato.chezhang.advertise.di;

import com.norsato.tern.ext.BusinessDi;

public interface AdvertiseDi extends BusinessDi{}
