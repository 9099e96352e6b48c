package unnamed;

/**
 * The clear header of a request: who sends it. An empty midletId means a personalization request.
 */
public final class Credentials
{
    public String identity;
    public String midletId;

    /**
     * Both fields are stored as given, null included.
     */
    public Credentials(String identity, String midletId)
    {
        this.identity = identity;
        this.midletId = midletId;
    }
}
