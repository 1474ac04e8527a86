// Stand-in for AndEngine's IResolutionPolicy: how the surface is fitted to the screen. Nothing is
// rendered here, so it has no members.
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
}
