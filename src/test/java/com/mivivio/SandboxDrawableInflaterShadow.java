package com.mivivio;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * AppCompat 23's TintResources builds its Resources with the JVM's system class loader, so under
 * Robolectric a framework drawable named by class (the progress spinner's) loads outside the
 * sandbox and is "not a Drawable". This inflater loads drawable classes from the sandbox instead.
 */
@Implements(DrawableInflater.class)
public class SandboxDrawableInflaterShadow {

	@RealObject
	private DrawableInflater real;

	@Implementation
	protected void __constructor__(Resources res, ClassLoader classLoader) {
		Shadow.invokeConstructor(DrawableInflater.class, real, ClassParameter.from(Resources.class, res),
				ClassParameter.from(ClassLoader.class, DrawableInflater.class.getClassLoader()));
	}
}
