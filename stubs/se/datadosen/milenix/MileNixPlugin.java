// Stand-in for the host program's plug-in interface (not the real host): the members the plug-in implements.
package se.datadosen.milenix;

public interface MileNixPlugin {
    void init(PluginContext context);

    boolean onExit();
}
