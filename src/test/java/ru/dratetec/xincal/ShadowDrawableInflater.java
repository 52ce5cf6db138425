/*
 * Stands in for DrawableInflater.inflateFromClass on SDK 24 and later, creating the named drawable
 * by reflection through the inflater's own class loader.
 */
package ru.dratetec.xincal;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * appcompat 23.2.1 wraps an activity's resources in TintResources, whose class loader is the JVM's,
 * not Robolectric's; drawables named by class (an indeterminate ProgressBar's) then fail to inflate.
 * This loads them through DrawableInflater's own class loader.
 */
@Implements(value = DrawableInflater.class, minSdk = 24)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) throws Exception {
        // The class is initialised, checked to be a Drawable (ClassCastException otherwise) and
        // built with its public no-argument constructor; any failure propagates to the inflater.
        return Class.forName(className, true, DrawableInflater.class.getClassLoader())
                .asSubclass(Drawable.class).getConstructor().newInstance();
    }
}
