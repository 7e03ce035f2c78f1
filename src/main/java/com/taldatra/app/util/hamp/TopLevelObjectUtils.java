/*
 * Returns a display name for a Point or Track through its getName(), and for a Relation from its
 * "name" tag; any other object, or a Relation without that tag, gives an empty string.
 */
package com.taldatra.app.util.hamp;

import com.google.common.base.Optional;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Track;

public class TopLevelObjectUtils
{
	public static String getName( Object topLevelObject )
	{
		String name;
		if ( topLevelObject instanceof Point ) {
			name = ((Point) topLevelObject).getName();
		} else if ( topLevelObject instanceof Track ) {
			name = ((Track) topLevelObject).getName();
		} else if ( topLevelObject instanceof Relation ) {
			com.google.common.base.Optional<String> nameopt = TagUtils.getStringByKey( ((Relation) topLevelObject).getTags(), "name" );
			name = nameopt.isPresent() ? nameopt.get() : "";
		} else {
			name = "";
		}

		return name;
	}
}
