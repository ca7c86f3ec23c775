public final class AppContext {
    public Store store;
    public BlockDecoder navigator;
    public Input inputController;

    /**
     * The store is created first, because the navigator and the input controller both receive this
     * context.
     */
    public AppContext() {
        this.store = new Store();
        this.navigator = new BlockDecoder(this);
        this.inputController = new Input(this);
    }
}
