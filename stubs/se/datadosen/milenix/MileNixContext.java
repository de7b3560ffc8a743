// Stand-in for the host program's context (not the real host): its window, engine and explorer.
package se.datadosen.milenix;

public class MileNixContext {
    private final MileNixFrame frame;
    private final AlbumBean engine = new AlbumBean();
    private final Explorer explorer = new Explorer();

    public MileNixContext(MileNixFrame frame) {
        this.frame = frame;
    }

    public MileNixFrame getFrame() {
        return frame;
    }

    public AlbumBean getEngine() {
        return engine;
    }

    public Explorer getExplorer() {
        return explorer;
    }
}
