// Stands in for the maker's net.midario.thunderkhloud SuperClassExclusionStrategy (not published):
// Gson skips a field that shadows a field of the same name in a superclass, so such classes do
// not fail with "declares multiple JSON fields".
package net.midario.thunderkhloud.lightning.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class SuperClassExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        for (Class<?> c = field.getDeclaringClass().getSuperclass(); c != null; c = c.getSuperclass()) {
            try {
                c.getDeclaredField(field.getName());
                return true;
            } catch (NoSuchFieldException ignored) {
                // not declared here; look further up
            }
        }
        return false;
    }
}
