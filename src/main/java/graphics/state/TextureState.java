package graphics.state;

public final class TextureState {

    public int row;
    public int column;
    public final int format;
    public int mark;
    public int limit;

    public TextureState() {
        this.format = 6408;
        this.mark = 0;
        this.limit = 0;
    }
}
