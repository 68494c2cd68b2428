/*
 * Marker dependency type for the activity module that adds nothing to BusinessDi.
 */
package com.norsato.chezhang.activity.di;

import com.norsato.tern.ext.BusinessDi;

public interface ActivityDi extends BusinessDi {
}
