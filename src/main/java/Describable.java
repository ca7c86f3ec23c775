/**
 * A class that has a String description.
 */
public interface Describable
{
    /**
     * Returns a description of this object.
     */
    public String describe();
}
