// Stand-in for FML's IExtensionPoint (host: the mod loader): the type of what a mod hands to the loader.
package net.neoforged.fml;

public interface IExtensionPoint {
}
