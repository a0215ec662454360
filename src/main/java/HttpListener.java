/**
 * Receives the text a fetch produced, which may end in an error marker.
 */
public interface HttpListener{

	public void onFetched(StringBuffer response);

}
