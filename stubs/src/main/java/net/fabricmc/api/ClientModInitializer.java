// Stand-in for Fabric Loader's ClientModInitializer: the "client" entry point type.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
