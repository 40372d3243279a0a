/*
 * Builds the whole multipart body in memory when Volley asks for it. Text fields from getParams
 * come first, then files from getByteData, each opened by the boundary, and a closing boundary
 * ends the body. Subclasses supply content by overriding both methods; the base getByteData
 * returns null, so only text is sent unless it is overridden. The raw NetworkResponse reaches the
 * listener unparsed.
 */
package obtalio.github.relatorioccb.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Volley request sending a multipart/form-data body: the text params (getParams) and the files (getByteData)
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Built once per instance from the current milliseconds and shared by getBodyContentType and
     * getBody, so the header names the same separator the body uses.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * Files to send, by field name
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each text part is a separator line, a Content-Disposition line with the
                    // field name, a Content-Type line, a blank line, then the value followed by
                    // CRLF.
                    write(bos, TWO_HYPHENS + boundary + LINE_END);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(bos, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(bos, entry.getValue() + LINE_END);
                }
            }

            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart dataPart = entry.getValue();
                    write(bos, TWO_HYPHENS + boundary + LINE_END);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + dataPart.fileName + "\"" + LINE_END);
                    write(bos, "Content-Type: application/octet-stream" + LINE_END + LINE_END);
                    // File bytes are written as they are, and the CRLF after them separates them
                    // from the next boundary.
                    bos.write(dataPart.content);
                    write(bos, LINE_END);
                }
            }

            // The boundary followed by two hyphens is the final delimiter that marks the end of
            // the multipart body.
            write(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            // An IOException while building gives a null body instead of a partial one.
            return null;
        }
        return bos.toByteArray();
    }

    private void write(ByteArrayOutputStream bos, String text) throws IOException {
        // Headers and values are encoded as UTF-8, the charset the text parts declare.
        bos.write(text.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Passes the response on unchanged, with cache headers parsed from it, so the listener
        // gets the status, headers and raw bytes.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * A file of the body
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
