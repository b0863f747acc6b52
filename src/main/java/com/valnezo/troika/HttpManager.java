/*
 * Runs HTTP requests off the main thread for callers identified by a numeric id, and reports each
 * response body and status code through NativeLibrary.dispatchHttpResponse. executeRequest starts
 * a task that sends a GET, or a POST with a raw body. executeUploadRequest starts a task that
 * always POSTs and builds a multipart/form-data body from "&"-joined fields and newline-separated
 * "name=path" file entries. Both tasks connect in doInBackground, read the body (or the error body
 * when the status makes getInputStream throw) as UTF-8 lines, and pass the text to onPostExecute.
 * Each call creates a new task, so the id and status code live on that task alone.
 */
package com.valnezo.troika;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpManager {
    private static final String TAG = "HttpManager";

    /**
     * The arguments are passed in the order doInBackground reads them: url, extParam, then
     * postValues. A null or empty postValues gives a GET.
     */
    public static void executeRequest(long id, String url, String extParam, String postValues)
    {
        HttpDownloaderTask task = new HttpDownloaderTask(id);
        task.execute(url, extParam, postValues);
    }

    /**
     * parameters is "&"-joined "name=value" pairs and files is newline-separated "field=path"
     * lines, the formats the uploader's doInBackground splits on.
     */
    public static void executeUploadRequest(long id, String url, String extParam, String parameters, String files)
    {
        HttpUploaderTask task = new HttpUploaderTask(id);
        task.execute(url, extParam, parameters, files);
    }

    private static class HttpDownloaderTask extends AsyncTask<String, Integer, String>
    {
        private String mUrl;
        private String mGetValues;
        private String mPostValues;
        private long mId;
        /**
         * Left at its default of 0 when the URL is malformed or openConnection throws before any
         * status is read, so the receiver can get 0 with a null body.
         */
        private int mResponseCode;

        public HttpDownloaderTask(long id) {
            mId = id;
        }

        /**
         * Each line read drops its terminator and gets '\n' appended. For example, a body "a\r\nb"
         * comes back as "a\nb\n".
         */
        private String readStream(InputStream stream) throws IOException
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                String response = "";
                try
                {
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        response += line + '\n';
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    throw new IOException();
                } finally
                {
                    reader.close();
                }
                return response;
            } catch(UnsupportedEncodingException e)
            {
                Log.e(TAG, "Error", e);
                // A null return here only happens if the UTF-8 charset name is rejected by
                // InputStreamReader.
                return null;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            mUrl = params[0];
            mGetValues = params[1];
            mPostValues = params[2];
            try {
                URL url = new URL(mUrl + mGetValues);
                HttpURLConnection urlConnection = null;
                InputStream stream = null;
                try
                {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setInstanceFollowRedirects(true);
                    // The timeouts are in milliseconds: 10 s waiting for data, 15 s to establish
                    // the connection.
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setDoInput(true);
                    if(mPostValues != null && !mPostValues.isEmpty())
                    {
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestMethod("POST");
                        OutputStream out = null;
                        BufferedWriter writer = null;
                        try
                        {
                            out = urlConnection.getOutputStream();
                            writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                            // The POST body is sent exactly as given, with no encoding and no
                            // Content-Type header set by this code.
                            writer.write(mPostValues);
                            writer.flush();
                        } catch(IOException e)
                        {
                            e.printStackTrace();
                        } finally
                        {
                            if (out != null)
                            {
                                try
                                {
                                    out.close();
                                } catch(IOException e)
                                {
                                    Log.e(TAG, "OutputStream " + e.toString(), e);
                                }
                            }
                            if (writer != null)
                            {
                                try
                                {
                                    writer.close();
                                } catch (IOException e)
                                {
                                    Log.e(TAG, "Writer " + e.toString(), e);
                                }
                            }
                        }
                    }
                    else
                        urlConnection.setRequestMethod("GET");


                    Log.d(TAG, "Method: " + urlConnection.getRequestMethod());
                    // getOutputStream already opens the connection on the POST path, and connect()
                    // is ignored once the connection is open. On the GET path this is where the
                    // request is sent.
                    urlConnection.connect();

                    // The status is read before getInputStream, because HttpURLConnection throws
                    // from getInputStream for error statuses such as 404. That sends control to
                    // the catch block below, which still reports this code.
                    mResponseCode = urlConnection.getResponseCode();
                    stream = new BufferedInputStream(urlConnection.getInputStream());
                    return readStream(stream);
                }
                catch(IOException e)
                {
                    Log.e(TAG, "Error requesting: " + mUrl, e);
                    String errorResponse = null;
                    // For error statuses the server's body is read from the error stream, so the
                    // caller receives both the code and the error text rather than only a failure.
                    BufferedInputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                    try
                    {
                        mResponseCode = urlConnection.getResponseCode();
                        errorResponse = readStream(errorStream);
                        errorStream.close();
                    } catch (IOException f)
                    {
                        Log.e(TAG, "Error reading error stream", f);
                    }

                    return errorResponse;
                }
                finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConnection != null) {
                        // disconnect runs on every path out of the inner try, after the response
                        // has been fully read into a String.
                        urlConnection.disconnect();
                    }
                }
            } catch(MalformedURLException e)
            {
                Log.e(TAG, "Error forming url from: " + mUrl, e);
                // Reached when mUrl plus mGetValues is not a valid URL. No request is made, and
                // null is dispatched with status 0.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response)
        {
            // AsyncTask runs onPostExecute on the main thread, so the response is dispatched from
            // there with this task's id.
            NativeLibrary.dispatchHttpResponse(mId, response, mResponseCode);
        }
    }

    /**
     * Differs from the downloader in that the request is always a POST with a multipart/form-data
     * body, and the result is delivered through Utils.mView.queueEvent.
     */
    static class HttpUploaderTask extends AsyncTask<String, Integer, String>
    {
        private String mUrl;
        private String mGetValues;
        private String mPostValues;
        private List<String> mFiles;
        long mId;
        int mResponseCode;
        /**
         * Used both as the multipart line separator and as the line terminator in readStream.
         */
        private static final String CRLF = "\r\n";

        public HttpUploaderTask(long id) {
            mId = id;
            mFiles = new ArrayList<String>();
        }

        private String readStream(InputStream stream) throws IOException
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

                String response = "";
                try
                {
                    String line;
                    while((line = reader.readLine()) != null)
                    {
                        // Unlike the downloader, this version rejoins lines with CRLF, so "a\nb"
                        // is returned as "a\r\nb\r\n".
                        response += line + CRLF;
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    throw new IOException();
                } finally
                {
                    reader.close();
                }
                return response;
            } catch(UnsupportedEncodingException e)
            {
                Log.e(TAG, "Error", e);
                return null;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            mUrl = params[0];
            mGetValues = params[1];
            mPostValues = params[2];
            // Each line is "fieldName=filePath"
            String[] filesFullPath = params[3].split("\n");
            // Empty lines are skipped, so a trailing newline adds no entry. For example,
            // "doc=/x/a.txt\n" yields the single entry "doc=/x/a.txt".
            for(int i = 0; i < filesFullPath.length; i++)
                if(!filesFullPath[i].isEmpty())
                    mFiles.add(filesFullPath[i]);
            try {
                URL url = new URL(mUrl + mGetValues);
                HttpURLConnection urlConnection = null;
                InputStream stream = null;
                try
                {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // POST is set even when there are no fields and no files, in which case the
                    // request carries no body.
                    urlConnection.setRequestMethod("POST");
                    // The current time makes the separator unique per request. For example, millis
                    // 12345 gives "I53N12345G4RD", and each part then starts with
                    // "--I53N12345G4RD".
                    final String boundary = "I53N" + System.currentTimeMillis() + "G4RD";
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = null;
                    BufferedWriter writer = null;
                    // The multipart body is written when there are post values or files; with
                    // neither, no body is sent at all.
                    boolean hasPostValues = mPostValues != null && !mPostValues.isEmpty();
                    if(hasPostValues || !mFiles.isEmpty())
                    {
                        try
                        {
                            out = urlConnection.getOutputStream();
                            writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                            // "a=1&b=2" splits into "a=1" and "b=2", each written as its own
                            // form-data part.
                            String[] valuesArray = hasPostValues ? mPostValues.split("&") : new String[0];
                            for(String postValue : valuesArray)
                            {
                                // A limit of 2 keeps any later "=" in the value. For example,
                                // "note=x=y" gives name "note" and value "x=y". Each pair needs at
                                // least one "=" because index 1 is read below.
                                String[] nameAndValue = postValue.split("=", 2);
                                writer.append("--" + boundary).append(CRLF);
                                writer.write("Content-Disposition: form-data; name=\"" + nameAndValue[0] +"\"");
                                writer.append(CRLF).append(CRLF);
                                // Values are written as given, with no URL decoding, followed by
                                // CRLF to end the part.
                                writer.write(nameAndValue[1]);
                                writer.write(CRLF);
                                writer.flush();
                            }

                            for(String file : mFiles)
                            {
                                // Each entry from params[3] splits at its first "=" into the form
                                // field name and the file path.
                                String[] nameAndPath = file.split("=", 2);
                                File f = new File(nameAndPath[1]);
                                writer.append("--" + boundary).append(CRLF);
                                // Only the last path segment goes into filename. For example,
                                // "/sdcard/pics/a.png" is sent as "a.png".
                                writer.write("Content-Disposition: form-data; name=\"" + nameAndPath[0]+ "\"; filename=\""+f.getName() + "\"");
                                writer.write(CRLF);
                                writer.write("Content-Transfer-Encoding: binary");
                                writer.append(CRLF).append(CRLF);
                                // The writer buffers text, while the file bytes below go straight
                                // to out. Flushing here makes the part headers reach the stream
                                // before the file content does.
                                writer.flush();

                                // The file is copied in 4096-byte chunks directly to the
                                // connection's output stream, and try-with-resources closes it
                                // even if a read or write throws.
                                try (FileInputStream inputStream = new FileInputStream(f)) {
                                    byte[] buffer = new byte[4096];
                                    int bytesRead = -1;
                                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                                        out.write(buffer, 0, bytesRead);
                                    }
                                    out.flush();
                                }

                                // The CRLF after the raw bytes ends this part, so the next
                                // "--boundary" line starts on its own line.
                                writer.write(CRLF);
                                writer.flush();
                            }
                            // The final boundary carries a trailing "--" to mark the end of the
                            // multipart body, and it follows all field and file parts.
                            writer.write("--" + boundary + "--" + CRLF);
                            writer.flush();
                        } catch(IOException e)
                        {
                            e.printStackTrace();
                        } finally
                        {
                            if (out != null)
                            {
                                try
                                {
                                    out.close();
                                } catch(IOException e)
                                {
                                    Log.e(TAG, "OutputStream " + e.toString(), e);
                                }
                            }
                            if (writer != null)
                            {
                                try
                                {
                                    writer.close();
                                } catch (IOException e)
                                {
                                    Log.e(TAG, "Writer " + e.toString(), e);
                                }
                            }
                        }
                    }

                    Log.d(TAG, "Method: " + urlConnection.getRequestMethod());
                    urlConnection.connect();

                    // As in the downloader, an error status makes getInputStream throw, and the
                    // catch block below reads the error body and status instead.
                    mResponseCode = urlConnection.getResponseCode();
                    stream = new BufferedInputStream(urlConnection.getInputStream());
                    return readStream(stream);
                }
                catch(IOException e)
                {
                    Log.e(TAG, "Error requesting: " + mUrl, e);
                    String errorResponse = null;
                    BufferedInputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
                    try
                    {
                        mResponseCode = urlConnection.getResponseCode();
                        errorResponse = readStream(errorStream);
                        errorStream.close();
                    } catch (IOException f)
                    {
                        Log.e(TAG, "Error reading error stream", f);
                    }

                    return errorResponse;
                }
                finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            } catch(MalformedURLException e)
            {
                Log.e(TAG, "Error forming url from: " + mUrl, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // The dispatch is wrapped in a Runnable and handed to Utils.mView.queueEvent instead
            // of being called here. mId and mResponseCode are read when that Runnable runs.
            Utils.mView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    NativeLibrary.dispatchHttpResponse(mId, result, mResponseCode);
                }
            });
        }
    }
}
