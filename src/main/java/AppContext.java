public final class AppContext {
    public Store store;
    public BlockDecoder blockCoder;
    public Input input;

    /**
     * The store is created first, because the block coder and the input both receive this
     * context.
     */
    public AppContext() {
        this.store = new Store();
        this.blockCoder = new BlockDecoder(this);
        this.input = new Input(this);
    }
}
