/*
 * Sends signed requests to one of several HTTP servers and returns a numeric result: a positive
 * code from the server, or a negative local error code that showError turns into an alert.
 * sendRequest retries requestWithTimeout, which picks the fastest enabled server, hands its
 * buffers to a worker thread through fields, starts run/performPost on that thread and polls until
 * a done flag is set or the timeout passes. performPost frames and checksums the request, posts
 * it, extracts the framed reply, checks its checksum and rolls the session key. The static busy
 * flag lets only one post run at a time across all instances. loadServers must run before any
 * request, since it fills the server arrays.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RequestSender implements Runnable {
        private HttpConnection connection = null;
        /**
         * When non-null it is uploaded as a file part; splitResponse resets it after every parsed
         * reply, so a reply also decides how the next post is sent.
         */
        public Object payload;
        /**
         * Set by requestWithTimeout and cleared only by the worker's finally block.
         */
        public static volatile boolean busy = false;
        public String lastError = "";
        public int retryCount = 3;
        /**
         * performPost sets it to 120000 while a payload is attached and 60000 otherwise.
         */
        public int timeoutMillis = 60000;
        public long lastLatency = timeoutMillis;
        private static int version = 3;
        private static int gameId = 1;
        private int clientId;
        public String userId = "0";
        public String key = "0";
        public String scriptPath = "/game/2.php";
        public String userAgent = "";
        private String[] messages;
        private String[] serverUrls;
        public boolean[] serverEnabled;
        /**
         * Running average per server, starting at 0 in loadServers.
         */
        private long[] serverLatency;
        private int currentServer;
        public static char fieldSeparator = ':';
        public static char listSeparator = '|';
        public static char escapeChar = '~';
        private Settings settings;
        private Display display;
        /**
         * These four fields pass one attempt's buffers to the worker thread; each
         * requestWithTimeout call overwrites them.
         */
        public StringBuffer response;
        public StringBuffer keyBuffer;
        public StringBuffer requestType;
        public StringBuffer doneFlag;

        /**
         * gameId is static, so each construction changes it for all instances. Any system property
         * that is not set appears as "null" in the user agent.
         */
        public RequestSender(Settings settings, MIDlet midlet, String[] messages, int gameId, int clientId) {
                this.messages = messages;
                RequestSender.gameId = gameId;
                this.clientId = clientId;
                display = Display.getDisplay(midlet);
                this.settings = settings;
                userAgent = new StringBuffer().append(System.getProperty("microedition.platform")).append(" Profile/").append(System.getProperty("microedition.profiles")).append(" Configuration/").append(System.getProperty("microedition.configuration")).append(" Locale/").append(System.getProperty("microedition.locale")).append(" Encoding/").append(System.getProperty("microedition.encoding")).toString();
        }

        /**
         * Loads the saved user id and key; without newUser it returns 0 and contacts no server.
         * With newUser it appends "name|password|ref" to extra and sends request type 2, and a
         * result of 102 means the reply text is the new user id. A saved id that is not a decimal
         * number makes parseInt throw.
         */
        public final int login(String userName, String password, StringBuffer extra, String refParam, boolean newUser) {
                int result = 0;
                userId = settings.load("_user", "0");
                key = settings.load("_key", "0");
                if (newUser) {
                  if (Integer.parseInt(userId) == 0) {
                    key = "0";
                  }

                  extra.append(new StringBuffer().append(userName).append(listSeparator).append(password).append(listSeparator).append(refParam).toString());
                  result = sendRequest(2, extra);
                  if (result == 102) {
                        userId = extra.toString();
                        settings.save("_user", userId);
                  }
                }

                return result;
        }

        /**
         * Each attempt works on a copy of extra, so a failed attempt leaves the caller's text
         * unchanged. A result of 0 also counts as a failure. Example: with retryCount 3, attempts
         * returning -3, -3, then 5 wait 2000 ms before each retry, copy the reply into extra and
         * return 5. If every attempt fails, extra is emptied.
         */
        public final synchronized int sendRequest(int requestType, StringBuffer extra) {
                int result = 0;
                int retries = 0;
                if (extra == null) {
                  extra = new StringBuffer();
                }

                while (retries < retryCount) {
                  // only one request may be in flight at a time
                  while (busy) {
                    Utils.sleep(10L);
                  }
                  if (retries > 0) {
                    Utils.sleep(2000L);
                  }

                  StringBuffer attempt = new StringBuffer(extra.toString());
                  result = requestWithTimeout(requestType, attempt);
                  retries++;
                  if (result > 0) {
                    extra.delete(0, extra.length());
                    extra.append(attempt.toString());
                    break;
                  }

                  // Clears the shared connection field before the next attempt; a worker from a
                  // timed-out attempt may still be using it.
                  closeConnection();
                }

                if (result < 1) {
                  extra.delete(0, extra.length());
                }

                return result;
        }

        /**
         * busy is set here, before the worker starts, and the worker clears it when it ends.
         */
        private int requestWithTimeout(int requestType, StringBuffer response) {
                busy = true;
                StringBuffer key = new StringBuffer(this.key);
                StringBuffer doneFlag = new StringBuffer("");
                StringBuffer requestTypeBuffer = new StringBuffer("" + requestType);

                // switch to the enabled server with the lowest average latency
                for (int i = 0; i < serverUrls.length; ++i) {
                  // Moves only to a strictly lower average, so ties keep the current server.
                  // Example: averages {900, 300, 500} with server 0 current: i=1 gives 900>300 and
                  // switches to 1; i=2 gives 300>500, which is false, so server 1 is used.
                  if (serverEnabled[i] && serverLatency[currentServer] > serverLatency[i]) {
                    currentServer = i;
                  }
                }

                int result = 0;
                long timeElapsed = 0L;
                this.requestType = requestTypeBuffer;
                this.response = response;
                keyBuffer = key;
                this.doneFlag = doneFlag;
                new Thread(this).start();
                long startedAt = System.currentTimeMillis();

                // Polls every 10 ms until run appends to the done flag or the elapsed time reaches
                // timeoutMillis.
                for (; doneFlag.length() == 0 && timeElapsed < timeoutMillis; timeElapsed = System.currentTimeMillis() - startedAt) {
                  Utils.sleep(10L);
                }

                if (timeElapsed < timeoutMillis) {
                  // performPost writes its result into this buffer before the done flag is set, so
                  // the value read here is final. The key it saves changes only after a verified
                  // reply.
                  result = Integer.parseInt(requestTypeBuffer.toString());
                  this.key = key.toString();
                  settings.save("_key", this.key);
                }

                lastLatency = timeElapsed + 200L;
                // A failed attempt counts as a full timeout, which pushes that server's average
                // up.
                if (result <= 0) {
                  timeElapsed = timeoutMillis;
                }

                // Weights the old average 3 to 1. Example: old 400 with 800 ms elapsed gives
                // (1200+800)/4 = 500; a failure with timeout 60000 gives (1200+60000)/4 = 15300.
                serverLatency[currentServer] = (3L * serverLatency[currentServer] + timeElapsed) / 4L;
                return result;
        }

        /**
         * Worker body started by requestWithTimeout; it reads the buffers that method just stored
         * in the fields.
         */
        public final void run() {
                try {
                  performPost(requestType, response, keyBuffer);
                  doneFlag.append("1");
                } finally {
                  // Only the post's own end lets the next one start, even after its wait timed
                  // out; the done flag is set first, while its field is still this post's.
                  busy = false;
                }
        }

        private void performPost(StringBuffer requestType, StringBuffer response, StringBuffer key) {
                String url = new StringBuffer().append(serverUrls[currentServer]).append(scriptPath).toString();
                String textResponse = response.toString();
                // The checksum covers version, gameId, clientId, userId, request type, key and
                // body, seeded with clientId and the key, so the key must be a decimal int.
                int signature = Utils.checksum(new StringBuffer().append("").append(version).append(gameId).append(clientId).append(userId).append(requestType.toString()).append(this.key).append(textResponse).toString(), clientId, Integer.parseInt(this.key));
                // Fields are joined by ':' inside "<{(" and ")}>". Example: version 3, game 1,
                // client 5, user "0", type 2, key "0", signature S and body "b" give
                // "<{(3:1:5:0:2:0:S:b)}>".
                String request = new StringBuffer().append("<{(").append(version).append(fieldSeparator).append(gameId).append(fieldSeparator).append(clientId).append(fieldSeparator).append(userId).append(fieldSeparator).append(requestType.toString()).append(fieldSeparator).append(this.key).append(fieldSeparator).append(signature).append(fieldSeparator).append(textResponse).append(")}>").toString();
                requestType.delete(0, requestType.length());
                requestType.append("-3");
                closeConnection();

                int result;
                OutputStream stream = null;
                InputStream stream2 = null;
                try {
                  String requestData;
                  connection = (HttpConnection)Connector.open(url);
                  connection.setRequestMethod("POST");
                  connection.setRequestProperty("User-Agent", userAgent);
                  if (payload != null) {
                    timeoutMillis = 120000;
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=NNNNNAVACSNNNN");
                    requestData = new StringBuffer().append("--NNNNNAVACSNNNN\r\n").append("Content-Disposition: form-data; name='D'\r\n\r\n").append(request).append("\r\n").append("--NNNNNAVACSNNNN\r\n").append("Content-Disposition: form-data; name='attached_file'; filename='att_name'\r\n").append("Content-Type: application/octet-stream\r\n").append("Content-Transfer-Encoding: binary\r\n\r\n").toString();
                    textResponse = "\r\n--NNNNNAVACSNNNN--\r\n";
                    // The declared length is the header text, plus the payload bytes, plus the
                    // closing boundary text.
                    connection.setRequestProperty("Content-Length", new StringBuffer().append("").append(requestData.length() + ((byte[])payload).length + textResponse.length()).toString());
                    stream = connection.openOutputStream();
                    stream.write(requestData.getBytes());
                    stream.write((byte[])payload);
                    // Reuses requestData for the closing boundary, so the write after this branch
                    // finishes the multipart body after the payload.
                    requestData = textResponse;
                  } else {
                    timeoutMillis = 60000;
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    stream = connection.openOutputStream();
                    // The framed request is sent after "D=" with no further encoding.
                    requestData = new StringBuffer().append("D=").append(request).toString();
                  }

                  stream.write(requestData.getBytes());
                  stream.close();
                  int responseCode;
                  if ((responseCode = connection.getResponseCode()) == 200) {
                    stream2 = connection.openInputStream();
                    int totalLength = 0;
                    int chunkCount = 0;
                    // Chunk slots start at 800 and double when full, so a body of any length can
                    // be held.
                    byte[][] responseData = new byte[800][];
                    int[] responseLength = new int[800];
                    byte[] buffer;

                    // read the whole body in 512-byte chunks, each filled unless the body ends in it
                    while (true) {
                      buffer = new byte[512];
                      int read = 0;
                      int n;
                      while (read < 512 && (n = stream2.read(buffer, read, 512 - read)) >= 0) {
                        read += n;
                      }
                      // The body ends only when a read gets no bytes; a short final chunk is kept,
                      // and the next pass then reads nothing.
                      if (read == 0) {
                        break;
                      }
                      if (chunkCount == responseLength.length) {
                        byte[][] moreData = new byte[2 * chunkCount][];
                        int[] moreLength = new int[2 * chunkCount];
                        System.arraycopy(responseData, 0, moreData, 0, chunkCount);
                        System.arraycopy(responseLength, 0, moreLength, 0, chunkCount);
                        responseData = moreData;
                        responseLength = moreLength;
                      }
                      responseData[chunkCount] = buffer;
                      responseLength[chunkCount] = read;
                      totalLength += read;
                      ++chunkCount;
                    }
                    stream2.close();

                    int start = -1;
                    int end = -1;
                    // A body of 5 bytes or fewer returns -13.
                    if (totalLength > 5) {
                      // the reply is framed by "{(" and ")}"
                      for (int i = 1; i < responseLength[0]; ++i) {
                        if (responseData[0][i - 1] == '{' && responseData[0][i] == '(') {
                          start = i + 1;
                          break;
                        }
                      }

                      // The last chunk alone is searched when it is longer than 120 bytes or is
                      // the only chunk; otherwise the last two chunks are searched together, so a
                      // ")}" split across their boundary is still found.
                      if (responseLength[chunkCount - 1] > 120 || chunkCount < 2) {
                        for (int i = responseLength[chunkCount - 1] - 1; i > 2; --i) {
                          if (responseData[chunkCount - 1][i - 1] == ')' && responseData[chunkCount - 1][i] == '}') {
                            // end is the absolute index of ')'. Example: one 40-byte chunk with
                            // ')' at 37 and '}' at 38 gives i=38 and end = 40-40+38-1 = 37.
                            end = totalLength - responseLength[chunkCount - 1] + i - 1;
                            break;
                          }
                        }
                      } else {
                        // the closing marker may span the last two chunks
                        int tailLength = responseLength[chunkCount - 1] + responseLength[chunkCount - 2];
                        byte[] chunk;
                        int offset;
                        // i indexes the last two chunks joined together. Example: with 512 bytes
                        // before and 30 in the last chunk, tailLength is 542 and i=520 maps to
                        // offset 8 of the last chunk.
                        for (int i = tailLength - 1; i >= 1; --i) {
                          if (i > responseLength[chunkCount - 2] - 1) {
                            chunk = responseData[chunkCount - 1];
                            offset = i - responseLength[chunkCount - 2];
                          } else {
                            chunk = responseData[chunkCount - 2];
                            offset = i;
                          }

                          if (chunk[offset] == '}') {
                            if (i > responseLength[chunkCount - 2]) {
                              chunk = responseData[chunkCount - 1];
                              offset = i - 1 - responseLength[chunkCount - 2];
                            } else {
                              chunk = responseData[chunkCount - 2];
                              offset = i - 1;
                            }

                            if (chunk[offset] == ')') {
                              end = totalLength - tailLength + i - 1;
                              break;
                            }
                          }
                        }
                      }

                      // The reply must contain both markers; otherwise the result is -12.
                      if (start >= 0 && end > 2) {
                        int bodyLength = end - start;
                        byte[] body = new byte[bodyLength];
                        int index = 0;
                        // Copies from start in the first chunk and from 0 in later chunks until
                        // bodyLength bytes are taken. Each chunk is released as soon as it is
                        // copied.
                        for (int i = 0; i < chunkCount; ++i) {
                          for (int j = start; j < responseLength[i] && index < bodyLength; ++j, ++index) {
                            body[index] = responseData[i][j];
                          }

                          start = 0;
                          responseData[i] = null;
                        }

                        boolean decoded = true;
                        try {
                          // Any Exception or Error during decoding is treated as a bad reply
                          // (-12).
                          buffer = Utils.decode(body);
                        } catch (Exception e) {
                          decoded = false;
                        } catch (Error e) {
                          decoded = false;
                        }

                        if (decoded) {
                          String[] fields = new String[5];
                          // The reply must split into code, new key, checksum and text; the text
                          // may itself contain ':' because splitting stops after three separators.
                          if (splitResponse(buffer, RequestSender.fieldSeparator, fields) == 4) {
                            int code = Integer.parseInt(fields[0]);
                            String newKey = fields[1];
                            int expected = Integer.parseInt(fields[2]);
                            String text = fields[3];
                            // The reply checksum is seeded with the new key. Only on a match are
                            // the key and response buffers replaced and the server's code
                            // returned; a mismatch gives -12.
                            if (Utils.checksum(new StringBuffer().append("").append(code).append(newKey).append(text).toString(), clientId, Integer.parseInt(newKey)) == expected) {
                              key.delete(0, key.length());
                              key.append(newKey);
                              response.delete(0, response.length());
                              response.append(text);
                              result = code;
                            } else {
                              result = -12;
                            }
                          } else {
                            result = -13;
                          }
                        } else {
                          result = -12;
                        }
                      } else {
                        result = -12;
                      }
                    } else {
                      result = -13;
                    }
                  } else {
                    // Negative codes: -3 for I/O or other exceptions, -4 for a non-200 status or
                    // an Error, -5 for an illegal argument, -6 for a security refusal, -7 for 404,
                    // -11 for a bad number, -12 for a bad frame, decode or checksum, and -13 for a
                    // short body or wrong field count.
                    result = -4;
                    if (responseCode == 404) {
                      result = -7;
                    } else {
                      lastError = new StringBuffer().append("").append(responseCode).append("-").append(connection.getResponseMessage()).toString();
                    }
                  }
                } catch (IOException e) {
                  result = -3;
                } catch (NumberFormatException e) {
                  result = -11;
                } catch (IllegalArgumentException e) {
                  result = -5;
                } catch (SecurityException e) {
                  result = -6;
                } catch (Exception e) {
                  result = -3;
                } catch (Error e) {
                  result = -4;
                  lastError = new StringBuffer().append("").append(e).append(". ").append(e.getMessage()).toString();
                } finally {
                  // After an error the streams are still open; closing a closed one does nothing.
                  try {
                    stream.close();
                  } catch (Exception e) {
                  }
                  try {
                    stream2.close();
                  } catch (Exception e) {
                  }
                }

                // Written before run sets the done flag, so the waiting thread sees the final
                // code.
                requestType.delete(0, requestType.length());
                requestType.append(result);
        }

        private void closeConnection() {
                try {
                  // A null connection throws here, and the exception is swallowed, so calling this
                  // twice has no effect.
                  connection.close();
                } catch (Exception e) {
                }

                connection = null;
        }

        /**
         * When Utils.findPayload finds data, only the first response[0] bytes are parsed and the
         * whole array is kept as payload. Example: "5:77:1234:hi:there" yields "5", "77", "1234",
         * "hi:there" and returns 4; fewer separators return fewer fields. The result array needs
         * at least four slots.
         */
        private int splitResponse(byte[] responseBytes, char separator, String[] result) {
                int position = 0;
                int length = responseBytes.length;
                int[] response;
                if ((response = Utils.findPayload(responseBytes)) != null) {
                  length = response[0];
                  payload = responseBytes;
                } else {
                  payload = null;
                }

                int startIndex = 0;
                for (int i = 0; i < length && position < 3; ++i) {
                  if (responseBytes[i] == separator) {
                    result[position] = new String(responseBytes, startIndex, i - startIndex);
                    startIndex = i + 1;
                    ++position;
                  }
                }

                result[position] = new String(responseBytes, startIndex, length - startIndex);
                ++position;
                return position;
        }

        public final void showError(int errorCode, StringBuffer extra) {
                // For codes not listed below, the server's unescaped reply text is used as the
                // message.
                String errorMessage = Utils.unescape(extra.toString(), escapeChar);
                switch(errorCode) {
                case -13:
                  errorMessage = messages[29];
                  break;
                case -12:
                  errorMessage = messages[28];
                  break;
                case -11:
                  errorMessage = messages[27];
                  break;
                case -7:
                  errorMessage = messages[26];
                  break;
                case -6:
                  errorMessage = messages[25];
                  break;
                case -5:
                  errorMessage = messages[65];
                  break;
                case -4:
                  errorMessage = new StringBuffer().append(messages[64]).append(lastError).toString();
                  break;
                case -3:
                  errorMessage = messages[63];
                  break;
                case 0:
                  errorMessage = messages[62];
                  break;
                default:
                  break;
                }

                // Any message shorter than 5 characters is replaced by a generic text plus the
                // code. Example: code 7 with empty text shows messages[14] followed by "7".
                if (errorMessage.length() < 5) {
                  errorMessage = new StringBuffer().append(messages[14]).append(errorCode).toString();
                }

                Alert alert = new Alert(messages[30]);
                alert.setString(errorMessage);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
        }

        /**
         * Every server starts enabled with zero latency; a state of 0 or less disables it, and
         * servers without a state stay enabled. Example: "a|b|c" with "1|0" disables b and selects
         * a. If none is enabled, currentServer keeps its old value.
         */
        public final void loadServers(String httpServers, String serverStates) {
                serverUrls = Utils.split(httpServers, listSeparator);
                String[] states = Utils.split(serverStates, listSeparator);
                serverEnabled = new boolean[serverUrls.length];
                serverLatency = new long[serverUrls.length];

                int i;
                for (i = 0; i < serverUrls.length; ++i) {
                  serverEnabled[i] = true;
                  serverLatency[i] = 0L;
                }

                for (i = 0; i < Math.min(states.length, serverEnabled.length); ++i) {
                  if (Integer.parseInt(states[i]) <= 0) {
                    serverEnabled[i] = false;
                  }
                }

                for (i = 0; i < serverUrls.length; ++i) {
                  if (serverEnabled[i]) {
                    currentServer = i;
                    break;
                  }
                }

                settings.save("_http", httpServers);
        }
}
