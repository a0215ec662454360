/*
 * Runs one HTTP GET on a background thread and hands the body text, or that text with a short
 * error marker appended, to an HttpListener. Callers set the base URL and optional query, then
 * call startFetch. run joins them, reads the response into a local buffer, closes the connection
 * and calls onFetched once. A static running flag shared by every instance makes a run that starts
 * while another is in progress return at once, without fetching or calling the listener.
 */
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher extends Thread
{
    StringBuffer response = new StringBuffer();

    private StringBuffer baseUrl = new StringBuffer();
    private StringBuffer query = new StringBuffer();

    /**
     * Shared by all instances; run tests and sets it under the class lock and clears it just
     * before the callback.
     */
    public static volatile boolean running=false;
    public HttpConnection connection;
    private HttpListener listener;

    public HttpFetcher(HttpListener listn){
        super();
        listener = listn;
    }

    /**
     * After this the instance cannot fetch again, because the setters and run dereference these
     * fields.
     */
    public void destroy(){
		response=null;
		baseUrl=null;
		query=null;
		connection=null;
		listener=null;
    }

    /**
     * run executes on the new thread, so onFetched is called there and not on the caller's thread.
     */
    public void startFetch(){
        Thread td = new Thread(this);
        td.start();
    }

    public void setHeader(final String st,final String v){
    }

    public void setBaseUrl(String st){
        baseUrl.setLength(0);
        baseUrl.append(st);
    }

    /**
     * A null or empty query leaves the buffer empty, so run adds no "?".
     */
    public void setQuery(String st){
        query.setLength(0);
        if(st!=null) query.append(st);
    }

    public void run(){
        synchronized(HttpFetcher.class){
            if(running) return;
            running = true;
        }
        StringBuffer buff = new StringBuffer();
        connection = null;
        InputStream is = null;
        synchronized(this){
            try{
                StringBuffer url = new StringBuffer();
                url.append(baseUrl);
                if(query.length()>0){
                    url.append("?");
                    url.append(query);
                }

                connection = (HttpConnection) Connector.open(url.toString());
                if (connection != null){
                    connection.setRequestMethod(HttpConnection.GET);

                    is = connection.openInputStream();
					// With a known length at most that many bytes are read, up to the end of the
					// stream; each is cast to char, so multi-byte text is not decoded.
					long clen = connection.getLength();
					if (clen > 0){
						int ch;
						while (clen > 0 && (ch = is.read()) != -1){
							buff.append((char) ch);
							clen--;
						}
					} else{
						int ch = is.read();
						// no length given: read until end of stream
						while (ch != -1){
							buff.append((char) ch);
							ch = is.read();
						}
					}
                }
            }
            catch (InterruptedIOException ioe){
                // The two specific catches must stay ahead of the general one. Bytes already read
                // stay in buff, so the listener may get a partial body followed by the marker.
                buff.append("EX_TO");
            }
            catch (ConnectionNotFoundException cnfe){
                buff.append("EX_NC");
            }
            catch (Exception e){
                buff.append("EX_IO");
            }
        }

        try{
            if(connection!=null) connection.close();
            if(is!=null) is.close();
            is = null;
            connection = null;
        }catch(Exception e){}
        // Cleared before the callback, so a fetch started from inside onFetched is not turned away
        // by the check at the top of run.
        running = false;
		listener.onFetched(buff);
    }

}
