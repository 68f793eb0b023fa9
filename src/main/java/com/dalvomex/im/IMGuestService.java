/*
 * Client for the guest ("passengers") endpoints: it creates a guest, reads its info or lists its
 * recent messages. Each method builds an IMRequest with the default headers and runs it through
 * one RequestExecutor.
 */
package com.dalvomex.im;

import com.dalvomex.im.entity.MessageHistory;
import com.dalvomex.im.internal.JSONBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMGuestService {
  private String baseUrl;
  private RequestExecutor client;

  public IMGuestService( String baseUrl ) {
    this.baseUrl = baseUrl;
    this.client = new RequestExecutor();
  }

  public String createGuest( String guestId, JSONObject attributes ) throws ParrotException {
    String url = String.format( "%s/passengers", baseUrl );
    // Adds guestId under "id" to the wrapped attributes through putIfNotNull before the POST; the
    // executor's string result is returned as is.
    JSONObject data = JSONBuilder.wrap( attributes ).putIfNotNull( "id", guestId ).build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( data ) )
        .post()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    return client.executeForString( request );
  }

  public JSONObject getInfo( String guestId ) throws ParrotException {
    String url = String.format( "%s/passengers/%s", baseUrl, guestId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    // Raw JSON object, not mapped to an entity.
    return client.executeForObject( request );
  }

  public List<MessageHistory> getRecentMessages( String chatId, String guestId, long currentTimestamp, int limit  ) throws ParrotException {
    // The path puts guestId before chatId, the reverse of the parameter order:
    // passengers/{guestId}/chats/{chatId}?ts=..&limit=... An empty result throws "Messages not
    // found.".
    String url = String.format( "%s/passengers/%s/chats/%s?ts=%d&limit=%d", baseUrl, guestId, chatId, currentTimestamp, limit );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONArray in = client.executeForArray( request );
    List<MessageHistory> messages = MessageHistory.fromJSONArray( in );
    if ( messages.isEmpty() ) {
      throw new ParrotException( "Messages not found." );
    }
    return messages;
  }
}
