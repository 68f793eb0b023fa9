/*
 * Client for the per-user endpoints under baseUrl/ctx/{userId}: profile, friends, strangers,
 * chats, groups, rooms, install ids and attributes, plus user search, system messages and file
 * upload. Almost every method builds an IMRequest with the default headers, runs it through the
 * shared RequestExecutor, maps arrays to entity lists and treats an empty list as a
 * ParrotException. uploadFile instead uses its own OkHttpClient with a multipart body and signed
 * headers, because IMRequest.Body only carries JSON or form text. Methods keep no per-call state,
 * so they can be called in any order.
 */
package com.dalvomex.im;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalvomex.im.entity.Friend;
import com.dalvomex.im.entity.FriendInfo;
import com.dalvomex.im.entity.Group;
import com.dalvomex.im.entity.Message;
import com.dalvomex.im.entity.MessageHistory;
import com.dalvomex.im.entity.Room;
import com.dalvomex.im.entity.Stranger;
import com.dalvomex.im.entity.StrangerInfo;
import com.dalvomex.im.entity.User;
import com.dalvomex.im.entity.UserInfo;
import com.dalvomex.im.internal.JSONBuilder;
import com.dalvomex.im.internal.URLBuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMPersonalService {
  private String baseUrl;
  /**
   * Runs every IMRequest-based call; it is created once per service.
   */
  private RequestExecutor client;
  /**
   * Used only by uploadFile, for the multipart request that IMRequest cannot express.
   */
  private OkHttpClient httpClient;

  public IMPersonalService( String baseUrl ) {
    this.baseUrl = baseUrl;
    this.client = new RequestExecutor();
    this.httpClient = new OkHttpClient();
  }

  public UserInfo getUserInfo( String userId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s", baseUrl, userId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    // The executor's object is mapped by UserInfo.fromJSONObject, with no emptiness check.
    return UserInfo.fromJSONObject( client.executeForObject( request ) );
  }

  /**
   * The "?detail" flag is sent with no value. A zero-length result throws "Friends not found."
   * instead of returning an empty list.
   */
  public List<Friend> getFriends( String userId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/friends?detail", baseUrl, userId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONArray in = client.executeForArray( request );
    List<Friend> friends = Friend.fromJSONArray( in );
    if ( friends.size() == 0 ) {
      throw new ParrotException( "Friends not found." );
    }
    return friends;
  }

  /**
   * POSTs an empty JSON object and discards the response, so true only signals that no
   * ParrotException was thrown; this method never returns false.
   */
  public boolean addFriend( String userId, String friendId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/friends/%s", baseUrl, userId, friendId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .post()
        .body( IMRequest.Body.from( new JSONObject() ) )
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.executeForObject( request );
    return true;
  }

  /**
   * Uses the same URL as addFriend but with DELETE, and returns true whenever execute does not
   * throw.
   */
  public boolean removeFriend( String userId, String friendId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/friends/%s", baseUrl, userId, friendId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .delete()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
    return true;
  }

  public FriendInfo getFriendInfo( String userId, String friendId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/friends/%s", baseUrl, userId, friendId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONObject in = client.executeForObject( request );
    return FriendInfo.formJSONObject( in );
  }

  /**
   * User "u", friend "f", ts 1000 and limit 20 give "/ctx/u/friends/f/chats?ts=1000&limit=20". An
   * empty array throws "Messages not found.".
   */
  public List<MessageHistory> getRecentMessages( String userId, String friendId, long currentTimestamp, int limit ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/friends/%s/chats?ts=%d&limit=%d", baseUrl, userId, friendId, currentTimestamp, limit );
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

  /**
   * Mirrors getFriends for the strangers list, throwing "Strangers not found." when the list is
   * empty.
   */
  public List<Stranger> getStrangers( String userId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/strangers?detail", baseUrl, userId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONArray array = client.executeForArray( request );
    List<Stranger> strangers = Stranger.fromJSONArray( array );
    if ( strangers.size() == 0 ) {
      throw new ParrotException( "Strangers not found." );
    }
    return strangers;
  }

  public StrangerInfo getStrangerInfo( String userId, String strangerId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/strangers/%s", baseUrl, userId, strangerId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONObject object = client.executeForObject( request );
    return StrangerInfo.formJSONObject( object );
  }

  /**
   * The friendId parameter fills the stranger segment: /ctx/{userId}/strangers/{friendId}/chats.
   */
  public List<MessageHistory> getStrangerRecentMessages( String userId, String friendId, long currentTimestamp, int limit ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/strangers/%s/chats?ts=%d&limit=%d", baseUrl, userId, friendId, currentTimestamp, limit );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONArray array = client.executeForArray( request );
    List<MessageHistory> messages = MessageHistory.fromJSONArray( array );
    if ( messages.isEmpty() ) {
      throw new ParrotException( "Messages not found." );
    }
    return messages;
  }

  /**
   * Deletes through the friends path, so chatId takes the friend position in
   * /ctx/{userId}/friends/{chatId}/chats.
   */
  public void clearMessageHistory( String userId, String chatId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/friends/%s/chats", baseUrl, userId, chatId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .delete()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  /**
   * As with the other list readers, an empty array throws; here the message is "Groups not
   * found.", and getRooms below does the same with "Rooms not found.".
   */
  public List<Group> getGroups( String userId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/groups?detail", baseUrl, userId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONArray array = client.executeForArray( request );
    List<Group> groups = Group.fromJSONArray( array );
    if ( groups.isEmpty() ) {
      throw new ParrotException( "Groups not found." );
    }
    return groups;
  }

  public List<Room> getRooms( String userId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/rooms?detail", baseUrl, userId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONArray array = client.executeForArray( request );
    List<Room> rooms = Room.fromJSONArray( array );
    if ( rooms.isEmpty() ) {
      throw new ParrotException( "Rooms not found." );
    }
    return rooms;
  }

  /**
   * Sends DELETE with a body that is a bare JSON array of install ids, not an object wrapping
   * them.
   */
  public void deleteInstallIds( String userId, List<String> installIds ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/installs", baseUrl, userId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .delete()
        .body( IMRequest.Body.from( IMUtils.convertStringListToJSONArray( installIds ) ) )
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  /**
   * Builds and runs the upload directly with OkHttp, then parses the reply as a JSON array and
   * returns its first string. Transport and JSON errors are rethrown as ParrotException.
   */
  public String uploadFile( File file, String mimeType ) throws ParrotException {
    String filename = file.getName();
    String extension = null;
    // Takes the text after the last dot only if a dot exists and is not the final character.
    // "photo.jpg" (dot at 5, length 9) gives "jpg", while "notes." and "README" leave extension
    // null.
    if ( filename.lastIndexOf( "." ) != -1 && filename.lastIndexOf( "." ) < filename.length() - 1 ) {
      extension = filename.substring( filename.lastIndexOf( "." ) + 1 );
    }
    // An empty or null mimeType falls back to a lookup by extension, which can yield null; in that
    // case the part is created with a null MediaType.
    String contentType = TextUtils.isEmpty( mimeType ) ?
        MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension ) : mimeType;

    RequestBody requestBody = new MultipartBody.Builder()
        .setType( MultipartBody.FORM )
        .addFormDataPart( "attachment", filename, RequestBody.create( contentType == null ? null : MediaType.parse( contentType ), file ) )
        .build();
    String url = String.format( "%s/attachment", baseUrl );
    // Sends the app id and a generated sign as headers, rather than
    // RequestHeaders.defaultHeaders().
    Request request = new Request.Builder()
        .url( url )
        .addHeader( "X-ML-AppId", RequestHeaders.getAppId() )
        .addHeader( "X-ML-Request-Sign", RequestHeaders.generateSign() )
        .post( requestBody )
        .build();
    Response response = null;
    ResponseBody responseBody = null;
    try {
      response = httpClient.newCall( request ).execute();
      responseBody = response.body();
      // A non-2xx status throws before the body is read; the finally block still closes the body.
      if ( !response.isSuccessful() ) {
        throw new ParrotException( "Upload attachment failed." );
      }
      // The reply must be a JSON array whose element 0 holds the result string. getString(0)
      // throws JSONException for an empty array, and the catch below turns that into a
      // ParrotException.
      return new IMResponse( responseBody.bytes(), response.code(), null ).parseResponse( JSONArray.class ).getString( 0 );
    } catch ( IOException e ) {
      throw new ParrotException( e );
    } catch ( JSONException e ) {
      throw new ParrotException( e );
    } finally {
      // Closing the body releases the connection on both success and failure; responseBody stays
      // null only if execute threw.
      if ( responseBody != null ) {
        responseBody.close();
      }
    }
  }

  public void sendSystemMessage( String userId, Message message ) throws ParrotException {
    String url = String.format( "%s/system/%s", baseUrl, userId );
    JSONObject data = message.toJSONObject();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( data ) )
        .post()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  /**
   * Same query pattern as IMGroupService.searchGroups, but on the "ctx" path; an empty array
   * throws "User not found.".
   */
  public List<User> searchUser( int skip, int limit, Map<String, String> query, String sort ) throws ParrotException {
    String url = URLBuilder.newBuilder( baseUrl )
        .path( "ctx" )
        .paramIfExist( "_skip", skip )
        .paramIfExist( "_limit", limit )
        .paramIfExist( "_sort", sort )
        .query( query )
        .build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONArray users = client.executeForArray( request );
    List<User> list = User.fromJSONArray( users );
    if ( list.isEmpty() ) {
      throw new ParrotException( "User not found." );
    }
    return list;
  }

  /**
   * POSTs a body holding only {"type": type} to /ctx/{userId}.
   */
  public void updateUser( String userId, int type ) throws ParrotException {
    String url = String.format( "%s/ctx/%s", baseUrl, userId );
    JSONObject body = new JSONBuilder().putAlways( "type", type ).build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( body ) )
        .post()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  /**
   * POSTs to /ctx/{userId}/attributes; saveAttributes sends the same wrapped body with PUT, so the
   * HTTP method is the only difference.
   */
  public void setOrUpdateAttributes( String userId, JSONObject attributes ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/attributes", baseUrl, userId );
    JSONObject body = JSONBuilder.wrap( attributes ).build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( body ) )
        .post()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  public void saveAttributes( String userId, JSONObject attributes ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/attributes", baseUrl, userId );
    JSONObject body = JSONBuilder.wrap( attributes ).build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( body ) )
        .put()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  public JSONObject getAttributes( String userId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/attributes", baseUrl, userId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    // Returns the raw attribute object, with no entity mapping.
    return client.executeForObject( request );
  }

  /**
   * Removes the whole attribute object; deleteAttribute below targets one name appended to the
   * same path.
   */
  public void deleteAttributes( String userId ) throws ParrotException {
    String url = String.format( "%s/ctx/%s/attributes", baseUrl, userId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .delete()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  public void deleteAttribute( String userId, String attributeName ) throws ParrotException {
    // attributeName goes into the path as given through %s, so user "u" and name "nick" give
    // "/ctx/u/attributes/nick".
    String url = String.format( "%s/ctx/%s/attributes/%s", baseUrl, userId, attributeName );
    IMRequest request = IMRequest.builder()
        .url( url )
        .delete()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }
}
