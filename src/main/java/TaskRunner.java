/**
 * Runnable that calls processCacheHead on the TextRenderer given to its constructor.
 */
public final class TaskRunner implements Runnable {
   public TextRenderer owner;
   public TaskRunner(TextRenderer owner) {
      this.owner = owner;
   }

   public final void run() {
      owner.processCacheHead();
   }

}
