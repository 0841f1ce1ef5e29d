/*
 * Builds a set of shared static DataSource objects, each pairing getURL, which turns a parameter
 * map into a URL or label string, with fetchAndParse, which takes a URL string plus the same map
 * and returns a result. Most sources open an HttpURLConnection with the shared 30-second timeouts,
 * feed the response stream to XMLToJSON and return the resulting JSONObject. Others return a
 * Drawable or plain text, read JSON from raw resources or app-private files with a bundled
 * fallback, or POST SOAP envelopes or form fields before reading the reply. Connections and
 * streams are released in finally blocks, and any failure propagates to the caller as an
 * exception. The only state shared between sources is the static date formatter, the timeout and
 * the file and resource names.
 */
package com.brivovex.mobile.android.gameday.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.brivovex.mobile.android.gameday.GamedayApplication;
import com.brivovex.mobile.android.gameday.R;
import com.brivovex.mobile.android.gameday.gameday.ScoreboardCalendar;
import com.brivovex.mobile.android.gameday.util.LogHelper;
import com.brivovex.mobile.android.gameday.util.UrlHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Holds all data sources used by the app.
 */
public class DataSourceManager {
    
    /**
     * Log tag used by the disconnect messages and some debug lines; several sources pass their own
     * literal tag instead.
     */
    public static final String TAG = "DataSourceManager";
    
    /**
     * Used only by MasterScoreboard.getURL. The underscores separate year, month and day so the
     * formatted text splits into exactly three format arguments.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd");
    static {
        // Formats in New York time, so a Date shortly after midnight UTC can still yield the
        // previous calendar day; the scoreboard day follows that zone, not the device's zone.
        DATE_FORMAT.setTimeZone(ScoreboardCalendar.NEW_YORK_TIME_ZONE);
    }

    /**
     * Applied in milliseconds as both connect and read timeout by every network source here, so a
     * stalled server raises SocketTimeoutException after 30 seconds instead of blocking the
     * calling thread indefinitely.
     */
    private static final int DEFAULT_TIMEOUT = 30000; // 30 seconds
    
    // some parameter words for lookup queries
    public static final String LOOK_UP_QUERY_NAME = "lookupQueryName";
    /**
     * Key whose value SearchVideo.getURL appends raw, with no key= prefix. That method compares
     * against the same literal text rather than this constant, so renaming one means renaming the
     * other.
     */
    public static final String QUERY_STRING_APPENDED = "queryStringAppended";

    /**
     * Name of the app-private file that Ranges tries first, and also the string Ranges.getURL
     * returns.
     */
    public static final String RANGES_JSON_FILE = "ranges.json";
    /**
     * Bundled raw resource that Ranges reads when the private file cannot be opened or parsed.
     */
    private static int RANGES_JSON_RAW = R.raw.ranges;
    
    /**
     * App-private file that MediaCapLocal reads first; on any failure it falls back to the bundled
     * mediacap raw resource.
     */
    public static String MEDIACAP_FILE = "mediacap.json";

    /**
     * Fetches the scoreboard XML for one day and returns it converted to a JSONObject; getURL
     * needs a Date under the key date.
     */
    public static DataSource MasterScoreboard = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param) throws
                JSONException, ParserConfigurationException, SAXException, IOException {
            JSONObject jo;
            HttpURLConnection ucon = null;
            try {
                LogHelper.d("MasterScoreboard", "fetchAndParse: " + url);
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);
                // Reads the status line before the body. The value is discarded, and an error
                // status surfaces only when getInputStream throws an IOException.
                ucon.getResponseCode();

                // XMLToJSON consumes the response stream; parse is called before getJSON retrieves
                // the converted tree.
                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();

                LogHelper.d("MasterScoreboard", "data fetched: " + url);
            } finally {
                // Runs on success and on any exception, so the connection is released even when
                // parsing fails. A failure in disconnect is logged and swallowed, so it cannot
                // replace the exception already propagating.
                if (ucon != null) {
                    try {
                        LogHelper.d(TAG, "disconnecting ucon");
                        ucon.disconnect();
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Error while disconnect.."+e);
                    }
                } else {
                    LogHelper.d(TAG, "ucon null");
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param) {
            // A value under date that is not a Date fails this cast with ClassCastException.
            Date d = (Date) param.get("date");
            String dateStr = DATE_FORMAT.format(d);
            // The pattern yields three parts, year, month and day, which are passed to
            // SCOREBOARD_FORMAT as three separate format arguments.
            return String.format(UrlHelper.SCOREBOARD_FORMAT, (Object[]) dateStr.split("_"));
        }
    };
    
    /**
     * Fetches the mobile media XML for one game, converted to JSON; the whole path is derived from
     * the gameid parameter.
     */
    public static DataSource VideoHighlights = new DataSource() {
        @Override

        public Object fetchAndParse(String url, Map param)
               throws Exception {
          HttpURLConnection ucon = null;
          JSONObject jo;
          try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                // No explicit status read here: getInputStream sends the request and throws for an
                // error status.
                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();
            } finally {
                // Disconnect errors are ignored so they cannot replace an exception thrown while
                // reading or parsing.
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {}
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param)
                throws Exception {
            // gameid must begin with a ten-character year_month_day prefix, the same shape
            // DATE_FORMAT produces.
            String gameId = (String)param.get("gameid");            
            // An id starting YYYY_MM_DD splits into YYYY, MM and DD, which fill the year_, month_
            // and day_ path segments, while the full id fills gid_. An id shorter than ten
            // characters throws StringIndexOutOfBoundsException; one with fewer than two
            // underscores in that prefix throws ArrayIndexOutOfBoundsException at dateSplit[2].
            String[] dateSplit = gameId.substring(0, 10).split("_");
            return String.format("http://data.sports.example/components/game/league/year_%s/month_%s/day_%s/gid_%s/media/mobile.xml", dateSplit[0], dateSplit[1], dateSplit[2], gameId);
        }
        
    };
    
    /**
     * Fetches a headlines XML index, converted to JSON.
     */
    public static DataSource NewsFeed = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            JSONObject jo;
            HttpURLConnection ucon = null;
            try {
                LogHelper.d("NewsFeed", "fetchAndParse: " + url);
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();
            } finally {
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param) throws Exception {
        	LogHelper.d("NewsFeed", "get url");
            // A missing or empty club falls back to a fixed default club code.
            String club = (String)param.get("club");
            if (club == null || club.equals(""))
            	club = "mlb";
            // A non-empty altIndexUrl replaces the built URL entirely, so club has no effect in
            // that case.
            String url = (String) param.get("altIndexUrl"); 
            if(url == null || url.equals("")) {
                url = String.format("http://mobile.sports.example/gen/wap/%s/news/headlines.xml", club);
            }
            else {
                LogHelper.d(TAG, "alternate news index url provided");
            }            
            

            return url;
        }
       
    };
    
    /**
     * Fetches one article by id as XML converted to JSON.
     */
    public static DataSource NewsArticle = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            JSONObject jo;
            HttpURLConnection ucon = null;
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();
            } finally {
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param) throws Exception {
            // The id is inserted as given, without URL encoding; a missing id becomes the text
            // null in the path.
            String id = (String)param.get("id");
            return String.format("http://mobile.sports.example/gen/articles/%s.xml", id);
        }
    };
    
    /**
     * Fetches one fixed XML feed regardless of param, converted to JSON.
     */
    public static DataSource EditorialVideoHighlights = new DataSource() {
        @Override

        public Object fetchAndParse(String url, Map param)
               throws Exception {
          HttpURLConnection ucon = null;
          JSONObject jo;
          try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();
            } finally {
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {}
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param)
                throws Exception {
            return "http://www.sports.example/mobile/data/atbat.xml";
        }
        
    };
    
    /**
     * Fetches an extras XML feed whose URL depends on the installed version name, converted to
     * JSON.
     */
    public static DataSource Extras = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            JSONObject jo;
            HttpURLConnection ucon = null;
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();
            } finally {
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {}
                }
            }
            return jo;
        }
        
        @Override
        public String getURL(Map param) throws Exception {
        	// The map must carry a Context; without one, the getPackageManager call throws
        	// NullPointerException.
        	final Context context = (Context) param.get("context");
            // Looks up this app's own package by a literal name, so a package rename must be
            // mirrored here. getPackageInfo throws NameNotFoundException if no package by that
            // name is installed.
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.brivovex.mobile.android.gameday", 0);
            
            // Fills EXTRAS_FORMAT with the version name first and the boolean from
            // GamedayApplication second.
            return String.format(UrlHelper.EXTRAS_FORMAT, pInfo.versionName, GamedayApplication.supportsMLBtv());
        }       
    };
    
    /**
     * Downloads an image and decodes it into a Drawable; the whole body is buffered in memory
     * before decoding.
     */
    public static DataSource Images = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
          Drawable d = null;
          HttpURLConnection ucon = null;
          InputStream is = null;
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          ByteArrayInputStream bis = null;
          try {
              ucon = (HttpURLConnection) new URL(url).openConnection();
              ucon.setReadTimeout(DEFAULT_TIMEOUT);
              ucon.setConnectTimeout(DEFAULT_TIMEOUT);

              // Only an exact 200 is accepted. Any other status, including other 2xx codes such as
              // 204, throws before the body is read.
              int responseCode = ucon.getResponseCode();
                                   
              if( responseCode != 200 ) {
                  throw new Exception( "can't read image from " + url );
              }
              byte data[] = null;
              is = ucon.getInputStream();
              // Copies the body in 4096-byte chunks until read returns -1 at end of stream.
              data = new byte[4096];
              int rc;
              while( (rc = is.read( data )) >= 0 ) {
                  os.write( data, 0, rc );
              }
              os.flush();
              // The buffered copy lets decoding run on an in-memory stream after the network
              // stream has been fully drained.
              data = os.toByteArray();
              os.close();
              // Cleared so the finally block does not close it a second time on the success path.
              os=null;
              bis = new ByteArrayInputStream(data);
              // The second argument is only a source name passed to the decoder, not a file path.
              d = Drawable.createFromStream(bis, "ImageDatasource");
          } finally {
              // Closes the streams and then disconnects. Each step is guarded separately, so one
              // failure does not skip the rest.
              if (bis != null) {
                  try {
                      bis.close();
                  } catch (Exception e) {}
              }
              if (os != null) {
                  try {
                      os.close();
                  } catch (Exception e) {}
              }
              if (is != null) {
                  try {
                      is.close();
                  } catch (Exception e) {}
              }
              if (ucon != null) {
                  try {
                      ucon.disconnect();
                  } catch (Exception e) {}
              }
          }
          return d;
        }

        @Override
        public String getURL(Map param) throws Exception {
            // Returns the caller's url unchanged; fetchAndParse opens exactly that string.
            return (String) param.get("url");
        }        
    };
    
    /**
     * Reads a raw resource as text. The resource comes from param and the url argument is ignored.
     */
    public static DataSource RawResource = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param) throws Exception {            
            InputStream istream = null;
            BufferedReader br = null;
            
            try {
                // context and resourceid must both be present; unboxing a missing resourceid
                // throws NullPointerException.
                final Context context = (Context) param.get("context");                
                final int resourceid = (Integer) param.get("resourceid");
                istream = context.getResources().openRawResource(resourceid);
                // InputStreamReader without a charset decodes with the platform default charset.
                br = new BufferedReader(new InputStreamReader(istream));
                StringBuffer contents = new StringBuffer();
                String line;

               // readLine strips each line terminator and a newline is appended back. CRLF
               // therefore becomes LF, and the result ends with a newline unless the resource is
               // empty, which yields an empty string.
               while ((line = br.readLine()) != null) {
                   contents.append(line).append("\n");
               }
               return contents.toString();
            } finally {
                // If the reader was never created, the raw stream is still closed by the second
                // check below.
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {}
                }
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (Exception e) {}
                }
            }
        }

        @Override
        public String getURL(Map param) throws Exception {
            // The result only labels the resource, because fetchAndParse never opens it. A missing
            // resourceid throws NullPointerException on toString.
            return "rawresource:"+param.get("resourceid").toString();
        }        
    };
    
    /**
     * Reads a raw resource the same way as RawResource, but parses the text into a JSONObject.
     * Invalid JSON throws JSONException, and finally still closes the streams.
     */
    public static DataSource RawJSON = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param) throws Exception {            
            InputStream istream = null;
            BufferedReader br = null;
            
            try {
                final Context context = (Context) param.get("context");                
                final int resourceid = (Integer) param.get("resourceid");
                istream = context.getResources().openRawResource(resourceid);
                br = new BufferedReader(new InputStreamReader(istream));
                StringBuilder contents = new StringBuilder();
                String line;

               while ((line = br.readLine()) != null) {
                   contents.append(line).append("\n");
               }                
               // The whole text must be one JSON object; a top-level array or trailing garbage
               // throws.
               return new JSONObject(contents.toString());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {}
                }
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (Exception e) {}
                }
            }
        }

        @Override
        public String getURL(Map param) throws Exception {
            return "rawresource:"+param.get("resourceid").toString();
        }        
    };
    
    /**
     * Downloads a URL as text with no status check and no parsing, returning the lines joined with
     * newlines.
     */
    public static DataSource ServerResource = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param) throws Exception {            
            HttpURLConnection ucon = null;
            BufferedReader br = null;                     
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                // Opening the input stream sends the request; an error status throws IOException
                // here, before any text is read.
                br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
                StringBuilder contents = new StringBuilder();
                String line;
                
               while ((line = br.readLine()) != null) {
                   contents.append(line).append("\n");
               }               
               // Returned from inside try, so finally closes the reader and disconnects after the
               // string is built.
               return contents.toString();
               
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {}
                }
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public String getURL(Map param) throws Exception {
            return (String) param.get("url");
        }        
    };
    
    /**
     * Loads the ranges JSON from the app-private file and falls back to the bundled raw copy when
     * that fails for any reason.
     */
    public static DataSource Ranges = new DataSource() {
        @Override
        public Object fetchAndParse (String url, Map param) throws Exception {        
            JSONObject json = null;
            final Context context = (Context) param.get("context");
            FileInputStream fis = null;
            InputStream istream = null;        
            BufferedReader br = null;
            try {            
                // Throws FileNotFoundException when the file has never been written, which routes
                // to the fallback.
                fis = context.openFileInput(RANGES_JSON_FILE);            
                br = new BufferedReader(new InputStreamReader(fis));
                StringBuilder contents = new StringBuilder();
                String line;
 
               while ((line = br.readLine()) != null) {
                   contents.append(line).append("\n");
               }                
               // A parse failure also lands in the catch, so a corrupt private file is handled the
               // same as a missing one.
               json = new JSONObject(contents.toString());
               return json;
               
            } catch (Exception e) {
                // local file missing or unreadable: fall back to the bundled resource
                if (br != null) {
                    // The reader from the failed attempt is closed and nulled before the fallback
                    // reuses the variable.
                    try {
                        br.close();
                    } catch (Exception ex) {}
                    finally {
                    	br = null;
                    }
                }
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (Exception ex) {}
                    finally {
                    	istream = null;
                	}
                }		
                // If the bundled resource also fails, that exception leaves the method after the
                // inner and outer finally blocks run, and the original file error is dropped.
                try	{
            		// Uses the static RANGES_JSON_RAW id rather than a value from param.
            		istream = context.getResources().openRawResource(RANGES_JSON_RAW);            	                
            		br = new BufferedReader(new InputStreamReader(istream));
            		StringBuilder contents = new StringBuilder();
            		String line;

            		while ((line = br.readLine()) != null) {
            			contents.append(line).append("\n");
            		}                
           			json = new JSONObject(contents.toString());
            		return json;
                }
               finally {
            		// Closes the fallback reader and stream. The outer finally then also closes
            		// fis, which the catch block does not touch.
            		if (br != null) {
            			try {
                			br.close();
                		} catch (Exception ex) {}
            		}            
           
            		if (istream != null) {
            			try {
            				istream.close();
                		} catch (Exception ex) {}
					}
              }
            	
            }
            finally {                
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {}
                }
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (Exception e) {}
                }
                // fis is closed only here, on both the success path and the fallback path.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {}
                }
                
            }
            
        }        
        @Override
        public String getURL(Map param) throws Exception {
            // Returns the file name as a label; fetchAndParse reads through the Context, not
            // through this string.
            return RANGES_JSON_FILE;
        }        
    };
    
    /**
     * Loads the mediacap data with the same local-then-bundled steps as Ranges, returning an
     * EZJSONObject instead of a JSONObject.
     */
    public static DataSource MediaCapLocal = new DataSource() {
        @Override
        public Object fetchAndParse (String url, Map param) throws Exception {        
           EZJSONObject json = null;
            
            final Context context = (Context) param.get("context");
            FileInputStream fis = null;
            InputStream istream = null;
        
            BufferedReader br = null;
            try {            
                // A missing file, a read error or content EZJSONObject rejects all jump to the
                // catch.
                fis = context.openFileInput(MEDIACAP_FILE);
            
                br = new BufferedReader(new InputStreamReader(fis));
                StringBuilder contents = new StringBuilder();
                String line;

               while ((line = br.readLine()) != null) {
                   contents.append(line).append("\n");
               }
                
               json = new EZJSONObject(contents.toString());
               
               return json;
               
            } 
            catch (Exception e) {                                
                // local file missing or unreadable: fall back to the bundled resource
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ex) {}
                    finally {
                    	br = null;
                    }
                }
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (Exception ex) {}
                    finally {
                    	istream = null;
                	}
                }	
                try
            	{
            		// Names the mediacap raw resource directly, rather than through a static field
            		// as Ranges does.
            		istream = context.getResources().openRawResource(R.raw.mediacap);            	                
            		br = new BufferedReader(new InputStreamReader(istream));
            		StringBuilder contents = new StringBuilder();
            		String line;

            		while ((line = br.readLine()) != null) {
            			contents.append(line).append("\n");
            		}                
           			// If this also fails, the exception propagates after both finally blocks close
           			// the streams.
           			json = new EZJSONObject(contents.toString());
            		return json;
                }
               finally {
            		if (br != null) {
            			try {
                			br.close();
                		} catch (Exception ex) {}
            		}            
           
            		if (istream != null) {
            			try {
            				istream.close();
                		} catch (Exception ex) {}
					}
              }
            	
            }
            finally {                
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {}
                }
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (Exception e) {}
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {}
                }            
            }
        }
        
        @Override
        public String getURL(Map param) throws Exception {
            // Returns the file name as a label; fetchAndParse reads through the Context.
            return MEDIACAP_FILE;
        }
    };
    
    /**
     * Sends a GET to the url and discards the reply body.
     */
    public static DataSource TrackingPixel = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            HttpURLConnection ucon = null;            
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                
                // The request is opened explicitly, and the following status read waits for the
                // server's reply before disconnect runs.
                ucon.connect();
                
                // check response code to ensure connection
                ucon.getResponseCode();
            } finally {
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {}
                }
            }
            // Returns null whatever the status code; callers learn of failure only through a
            // thrown exception such as a timeout.
            return null;
        }

        @Override
        public String getURL(Map param) throws Exception {
            return (String) param.get("url");
        }
        
    };
    
    /**
     * Queries the media framework endpoint with a caller-supplied query string and returns the XML
     * reply as JSON.
     */
    public static DataSource MediaFramework = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
          JSONObject jo;
          HttpURLConnection ucon = null;
          try {
              ucon = (HttpURLConnection) new URL(url).openConnection();
              // The custom User-Agent is set only for the tvflow flow. It must be set before
              // getInputStream, because request properties cannot be changed once the connection
              // is made.
              if("tvflow".equals(param.get("flow_name"))) {
                  LogHelper.d(TAG, "Setting the at bat header");
                  ucon.setRequestProperty("User-Agent", "At Bat");
              }
              ucon.setReadTimeout(DEFAULT_TIMEOUT);
              ucon.setConnectTimeout(DEFAULT_TIMEOUT);

              XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
              x2j.parse();
              jo = x2j.getJSON();
          } finally {
              if (ucon != null) {
                  try {
                      ucon.disconnect();
                  } catch (Exception e) {}
              }
          }
          return jo;
        }        

        @Override
        public String getURL(Map param) throws Exception {          
            // urlParams is appended after ? exactly as given, so it must already be an encoded
            // query string; a missing value appends the text null.
            return new StringBuilder(String.valueOf(UrlHelper.MEDIA_FRAMEWORK_URL)).append("?").append(param.get("urlParams")).toString();
        }
        
    };
    
    /**
     * POSTs a SOAP identify request carrying the device id and returns the parsed reply.
     */
    public static DataSource MediaFrameworkIdentify = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            JSONObject jo;
            HttpURLConnection ucon = null;
            OutputStream os = null;
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                // Method, headers and doOutput must all be set before getOutputStream, which opens
                // the connection; changing them afterwards throws.
                ucon.setRequestMethod("POST");
                ucon.setRequestProperty("SOAPAction","\"http://services.media.example/registration/identityPoint/identify\"");
                ucon.setRequestProperty("Content-Type", "\"text/xml; charset=utf-8\"");
                ucon.setDoInput(true);
                ucon.setDoOutput(true);
                os = ucon.getOutputStream();  
                final String deviceId=(String)param.get("deviceId");
                // xmlEscape keeps a device id that contains markup characters from altering the
                // envelope. A null id is written as the text null.
                String data = String.format("<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://services.media.example/registration/types/1.4\"><soapenv:Header/><soapenv:Body><ns:identityPoint_identify_request><ns:identification type=\"iPhone\"><ns:profileProperty><ns:name>iPhoneDeviceId</ns:name><ns:value>%s</ns:value></ns:profileProperty></ns:identification></ns:identityPoint_identify_request></soapenv:Body></soapenv:Envelope>", xmlEscape(deviceId));
                // getBytes() encodes the envelope with the platform default charset.
                os.write(data.getBytes(), 0, data.getBytes().length);
                os.flush();
                
                // Reading the input stream after the body is flushed completes the request and
                // waits for the SOAP reply.
                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();

            } finally {
                // The output stream is closed before disconnect; both steps swallow their own
                // errors.
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {}
                }
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param) throws Exception {            
            return UrlHelper.MEDIA_LOGIN_REQUEST_SOAP_URL;
        }       
    };
    
    /**
     * POSTs a SOAP identify request with email and password credentials and returns the parsed
     * reply.
     */
    public static DataSource BamnetIdentifyEmailPassword = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            JSONObject jo;
            HttpURLConnection ucon = null;
            OutputStream os = null;
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);
                
                ucon.setRequestMethod("POST");
                ucon.setRequestProperty("SOAPAction","\"http://services.media.example/registration/identityPoint/identify\"");
                ucon.setRequestProperty("Content-Type", "\"text/xml; charset=utf-8\"");
                ucon.setDoInput(true);
                ucon.setDoOutput(true);
                os = ucon.getOutputStream();
                // Both values pass through xmlEscape before formatting; a missing value becomes
                // the text null in the envelope.
                final String email=(String)param.get("email_address");
                final String password = (String)param.get("password");
                
                // Argument order matters: the first %s fills the address element and the second
                // fills the password element.
                String data = String.format("<?xml version='1.0' encoding='UTF-8'?>" +
                		"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                		"<SOAP-ENV:Body>" +
                		"<tns:identityPoint_identify_request xmlns:tns=\"http://services.media.example/registration/types/1.4\">" +
                		"<tns:identification type=\"email-password\">" +
                		"<tns:id xsi:nil=\"true\"/><tns:fingerprint xsi:nil=\"true\"/>" +
                		"<tns:email>" +
                		"<tns:id xsi:nil=\"true\"/>" +
                		"<tns:address>%s</tns:address> " +
                		"</tns:email>" +
                		"<tns:password>%s</tns:password>" +
                		"<tns:mobilePhone xsi:nil=\"true\"/>" +
                		"<tns:profileProperty xsi:nil=\"true\"/>" +
                		"</tns:identification>" +
                		"</tns:identityPoint_identify_request>" +
                		"</SOAP-ENV:Body>" +
                		"</SOAP-ENV:Envelope>", xmlEscape(email), xmlEscape(password));
                os.write(data.getBytes(), 0, data.getBytes().length);
                os.flush();
                
                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();

            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {}
                }
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param) throws Exception {            
            return UrlHelper.MEDIA_LOGIN_REQUEST_SOAP_URL;
        }       
    };
    
    /**
     * Same flow as MediaFrameworkIdentify, but with the create SOAP action and a create request
     * element, posted to the register URL.
     */
    public static DataSource MediaFrameworkRegister = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            JSONObject jo;
            HttpURLConnection ucon = null;
            OutputStream os = null;
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                ucon.setRequestMethod("POST");
                ucon.setRequestProperty("SOAPAction","\"http://services.media.example/registration/identityPoint/create\"");
                ucon.setRequestProperty("Content-Type", "\"text/xml; charset=utf-8\"");
                ucon.setDoInput(true);
                ucon.setDoOutput(true);
                os = ucon.getOutputStream();
                final String deviceId=(String)param.get("deviceId");
                // The device id is escaped the same way as in the identify request.
                String data = String.format("<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://services.media.example/registration/types/1.4\"><soapenv:Header/><soapenv:Body><ns:identityPoint_create_request><ns:identification type=\"iPhone\"><ns:profileProperty><ns:name>iPhoneDeviceId</ns:name><ns:value>%s</ns:value></ns:profileProperty></ns:identification></ns:identityPoint_create_request></soapenv:Body></soapenv:Envelope>", xmlEscape(deviceId));
                os.write(data.getBytes(), 0, data.getBytes().length);
                os.flush();
                
                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();

            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {}
                }
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param) throws Exception {            
            return UrlHelper.MEDIA_REGISTER_REQUEST_SOAP_URL;
        }       
    };
    
    /**
     * POSTs ampersand-joined form fields for an identity point and fingerprint, then parses the
     * XML reply into JSON.
     */
    public static DataSource MediaFrameworkPermission = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            JSONObject jo;
            HttpURLConnection ucon = null;
            OutputStream os = null;
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                // No Content-Type or SOAPAction header is set here, unlike the SOAP sources.
                ucon.setRequestMethod("POST");                
                ucon.setDoInput(true);
                ucon.setDoOutput(true);
                ucon.connect();
                os = ucon.getOutputStream();  
                final String identityPointId=(String)param.get("id");
                final String fingerPrint= (String)param.get("fingerPrint");
                
                // Uri.encode percent-encodes the two caller values, so an & or = inside them
                // cannot add fields; the remaining fields are fixed literals.
                String data = String.format("identityPointId=%s&fingerprint=%s&sku=ANDROIDATBAT2010&type=MOBILE&appAccountName=mlb" , Uri.encode(identityPointId), Uri.encode(fingerPrint));
                
                os.write(data.getBytes(), 0, data.getBytes().length);
                os.flush();
                
                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();

            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {}
                }
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param) throws Exception {            
            return UrlHelper.MEDIA_IDENTITY_PERMISSION_URL;
        }       
    };
    
    /**
     * Runs a video search whose query string is built from every param entry and returns the XML
     * reply as JSON.
     */
    public static DataSource SearchVideo = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
               throws Exception {
          HttpURLConnection ucon = null;
          JSONObject jo;
          try {
                LogHelper.d(TAG, "Search Video url=" + url);
                ucon = (HttpURLConnection) new URL(url).openConnection();
                // Adds a referer header before getInputStream opens the connection.
                ucon.addRequestProperty("referer", "sports.example");
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();
            } finally {
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {}
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param)
                throws Exception {
            final StringBuffer sb = new StringBuffer(UrlHelper.VIDEO_SEARCH_URL);
            // A separator is added after the base URL before any entry is appended.
            sb.append("&");
            // Entries appear in the map's iteration order, and neither keys nor values are
            // URL-encoded.
            for(Object s: param.keySet()) {
                // The queryStringAppended entry is added raw as a ready-made fragment, and every
                // other entry becomes key=value. Example: {q=bat, queryStringAppended=a=1&b=2}
                // gives base&q=bat&a=1&b=2& before trimming, in whatever order the map yields.
                if(s.toString().equals("queryStringAppended")) {
                    sb.append(param.get(s)).append("&");
                }
                else {
                    sb.append(s.toString()).append("=").append(param.get(s)).append("&");
                }
            }
            
            // Drops the final character, which is always a trailing &. With an empty map this
            // removes the & added after the base, leaving just VIDEO_SEARCH_URL.
            return sb.substring(0,sb.length()-1);
          }
    };
        
    /**
     * Calls a named lookup query endpoint, with the remaining param entries as its query string,
     * and returns the reply as JSON.
     */
    public static DataSource LookupQuery = new DataSource() {
    	@Override
		public Object fetchAndParse(String url, Map param) throws Exception {
			HttpURLConnection ucon = null;
			JSONObject jo;
			try {
				LogHelper.d("DataSourceManager", "LookupQuery url=" + url);
				ucon = (HttpURLConnection) new URL(url).openConnection();
				ucon.setReadTimeout(DEFAULT_TIMEOUT);
				ucon.setConnectTimeout(DEFAULT_TIMEOUT);

				XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
				x2j.parse();
				jo = x2j.getJSON();
			} finally {
				if (ucon != null) {
					try {
						ucon.disconnect();
					} catch (Exception e) {
					}
				}
			}
			return jo;
		}

        @Override
        public String getURL(Map param)
                throws Exception {            
            final StringBuffer sb = new StringBuffer(UrlHelper.LOOK_UP_QUERY);
            // The query name is required; it becomes the last path segment before the query
            // string.
            if(param.get(LOOK_UP_QUERY_NAME) == null) {
                throw new Exception("no Lookup Query Name found");
            }
            sb.append(param.get(LOOK_UP_QUERY_NAME));
            sb.append("?");
            // Every other entry becomes key=value&, unencoded, in the map's iteration order.
            for(Object s: param.keySet()) {
            	if(!LOOK_UP_QUERY_NAME.equals(s.toString()))
            		sb.append(s.toString()).append("=").append(param.get(s)).append("&");
            }
            
            // Removes the trailing &, or the ? itself when the name was the only entry. Example:
            // {lookupQueryName=roster, team_id=5} gives LOOK_UP_QUERY + roster?team_id=5, while
            // {lookupQueryName=roster} alone gives LOOK_UP_QUERY + roster.
            return sb.substring(0,sb.length()-1);
          }
    };
    
    /**
     * Fetches a player lookup for one team and returns the XML reply as JSON.
     */
    public static DataSource PlayerLookupQuery = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
               throws Exception {
          HttpURLConnection ucon = null;
          JSONObject jo;
          try {
                LogHelper.d("DataSourceManager", "PlayerLookupQuery url=" + url);
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();
            } finally {
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {}
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param)
                throws Exception {            
            // team_id is inserted unencoded; a missing one becomes the text null.
            return String.format(UrlHelper.PLAYER_LOOK_UP_QUERY, (String)param.get("team_id"));
            }
        
    };
    
    /**
     * POSTs a SOAP password reset request for one email address and returns the parsed reply.
     */
    public static DataSource PasswordReset = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
                throws Exception {
            JSONObject jo;
            HttpURLConnection ucon = null;
            OutputStream os = null;
            try {
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                ucon.setRequestMethod("POST");
                ucon.setRequestProperty("SOAPAction", "\"http://services.media.example/registration/password/reset\"");
                ucon.setRequestProperty("Content-Type", "\"text/xml; charset=utf-8\"");
                ucon.setDoInput(true);
                ucon.setDoOutput(true);
                
                os = ucon.getOutputStream();
                final String emailAddress=(String)param.get("email_address");
                // This envelope declares a different types namespace version from the identify and
                // create requests, so it keeps its own template.
                String data = String.format("<?xml version='1.0' encoding='UTF-8'?>" +
                		"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"http://services.media.example/registration/types/1.3\">" +
                		"<soapenv:Body><ns:password_reset_request><ns:identification type=\"email-password\"><ns:email><ns:address>%s</ns:address></ns:email></ns:identification>" +
                		"</ns:password_reset_request></soapenv:Body></soapenv:Envelope>", xmlEscape(emailAddress));
                
                os.write(data.getBytes(), 0, data.getBytes().length);
                os.flush();
                
                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();

            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {}
                }
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param) throws Exception {            
            return UrlHelper.PASSWORD_RESET_REQUEST_SOAP_URL;
        }       
    };
    
    /**
     * Fetches a fixed team list URL; param is ignored.
     */
    public static DataSource PostSeasonTeamLookupQuery = new DataSource() {
        @Override
        public Object fetchAndParse(String url, Map param)
               throws Exception {
          HttpURLConnection ucon = null;
          JSONObject jo;
          try {
                LogHelper.d("DataSourceManager", "PostSeasonTeamLookupQuery url=" + url);
                ucon = (HttpURLConnection) new URL(url).openConnection();
                ucon.setReadTimeout(DEFAULT_TIMEOUT);
                ucon.setConnectTimeout(DEFAULT_TIMEOUT);

                XMLToJSON x2j = new XMLToJSON(ucon.getInputStream());
                x2j.parse();
                jo = x2j.getJSON();
            } finally {
                if (ucon != null) {
                    try {
                        ucon.disconnect();
                    } catch (Exception e) {}
                }
            }
            return jo;
        }

        @Override
        public String getURL(Map param)
                throws Exception {            
            return UrlHelper.POST_SEASON_TEAM_LIST_URL;
            }
        
    };

    // escapes XML special characters so request values can't alter the SOAP envelope
    private static String xmlEscape(String value) {
        // A null input stays null, and String.format then writes it as the text null in the
        // envelope.
        if (value == null) {
            return null;
        }
        // "&" must be replaced first. Otherwise the "&lt;" produced by a later step would become
        // "&amp;lt;". For example, "a&<b" becomes "a&amp;&lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
