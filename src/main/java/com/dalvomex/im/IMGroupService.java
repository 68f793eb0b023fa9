/*
 * Client for the group endpoints under baseUrl. Each method formats a URL, builds an IMRequest
 * with the default headers and an HTTP method, and hands it to the one RequestExecutor created in
 * the constructor. Results come back as a string, JSON object or JSON array, and are mapped to
 * Group or MessageHistory where needed. List queries report an empty result as a ParrotException
 * rather than an empty list, so callers must catch it to see "none found". Methods share only
 * baseUrl and the executor, so they can be called in any order.
 */
package com.dalvomex.im;

import com.dalvomex.im.entity.Group;
import com.dalvomex.im.entity.MessageHistory;
import com.dalvomex.im.internal.JSONBuilder;
import com.dalvomex.im.internal.URLBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMGroupService {
  /**
   * Prefix for every URL, with ids appended after slashes; base "b" and group "g1" give
   * "b/groups/g1".
   */
  private String baseUrl;
  private RequestExecutor client;

  public IMGroupService( String baseUrl ) {
    this.baseUrl = baseUrl;
    this.client = new RequestExecutor();
  }

  /**
   * Builds the Group locally and POSTs its JSON to /groups. The returned string is taken as the
   * new id and set on the same object before that object is returned.
   */
  public Group createGroup( String owner, String name, List<String> members ) throws ParrotException {
    String url = String.format( "%s/groups", baseUrl );
    Group group = new Group();
    group.setName( name );
    group.setOwner( owner );
    group.setMembers( members );
    IMRequest request = IMRequest.builder()
        .url( url )
        .post()
        .body( IMRequest.Body.from( group.toJSONObject() ) )
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    String groupId = client.executeForString( request );
    group.setId( groupId );
    return group;
  }

  public void deleteGroup( String groupId ) throws ParrotException {
    String url = String.format( "%s/groups/%s", baseUrl, groupId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .delete()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    // No result is read; success means execute returned without throwing.
    client.execute( request );
  }

  public void updateGroup( Group group ) throws ParrotException {
    String url = String.format( "%s/groups/%s", baseUrl, group.getId() );
    IMRequest request = IMRequest.builder()
        .url( url )
        .put()
        .body( IMRequest.Body.from( group.toJSONObject() ) )
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  /**
   * _skip, _limit and _sort go through paramIfExist, and URLBuilder adds the query map. An empty
   * result array throws "Group not found.".
   */
  public List<Group> searchGroups( int skip, int limit, Map<String, String> query, String sort ) throws ParrotException {
    String url = URLBuilder.newBuilder( baseUrl )
        .path( "groups" )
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
    JSONArray groups = client.executeForArray( request );
    List<Group> list = Group.fromJSONArray( groups );
    if ( list.isEmpty() ) {
      throw new ParrotException( "Group not found." );
    }
    return list;
  }

  public Group getGroupInfo( String groupId ) throws ParrotException {
    String url = String.format( "%s/groups/%s", baseUrl, groupId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    // Single GET whose object is mapped by Group.fromJSONObject, with no emptiness check as in
    // searchGroups.
    return Group.fromJSONObject( client.executeForObject( request ) );
  }

  /**
   * POSTs the wrapped attributes to /groups/{id}/attributes; setAttributes sends the same body
   * with PUT to the same URL, so the HTTP method is the only difference.
   */
  public void setOrUpdateAttributes( String groupId, JSONObject attributes ) throws ParrotException {
    String url = String.format( "%s/groups/%s/attributes", baseUrl, groupId );
    JSONObject body = JSONBuilder.wrap( attributes ).build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( body ) )
        .post()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  public void setAttributes( String groupId, JSONObject attributes ) throws ParrotException {
    String url = String.format( "%s/groups/%s/attributes", baseUrl, groupId );
    JSONObject body = JSONBuilder.wrap( attributes ).build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( body ) )
        .put()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  public JSONObject getAttributes( String groupId ) throws ParrotException {
    String url = String.format( "%s/groups/%s/attributes", baseUrl, groupId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    // Returns the executor's JSON object as is, without mapping.
    return client.executeForObject( request );
  }

  public void deleteAttributes( String groupId ) throws ParrotException {
    String url = String.format( "%s/groups/%s/attributes", baseUrl, groupId );
    IMRequest request = IMRequest.builder()
        .url( url )
        .delete()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  /**
   * Body is {"members": [ids]}; removeGroupMember sends the same shape with DELETE to the same
   * URL.
   */
  public void addGroupMember( String groupId, List<String> invites ) throws ParrotException {
    String url = String.format( "%s/groups/%s/members", baseUrl, groupId );
    JSONObject body = new JSONBuilder().putAlways( "members", IMUtils.convertStringListToJSONArray( invites ) ).build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( body ) )
        .post()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  public void removeGroupMember( String groupId, List<String> removes ) throws ParrotException {
    String url = String.format( "%s/groups/%s/members", baseUrl, groupId );
    JSONObject body = new JSONBuilder().putAlways( "members", IMUtils.convertStringListToJSONArray( removes ) ).build();
    IMRequest request = IMRequest.builder()
        .url( url )
        .body( IMRequest.Body.from( body ) )
        .delete()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    client.execute( request );
  }

  /**
   * ts and limit are formatted with %d into the query, so group "g1", ts 1000 and limit 20 give
   * "/groups/g1/chats?ts=1000&limit=20". An empty array throws "Messages not found.".
   */
  public List<MessageHistory> getRecentGroupMessages( String groupId, long currentTimestamp, int limit ) throws ParrotException {
    String url = String.format( "%s/groups/%s/chats?ts=%d&limit=%d", baseUrl, groupId, currentTimestamp, limit );
    IMRequest request = IMRequest.builder()
        .url( url )
        .get()
        .headers( RequestHeaders.defaultHeaders() )
        .build();
    JSONArray messages = client.executeForArray( request );
    List<MessageHistory> list = MessageHistory.fromJSONArray( messages );
    if ( list.isEmpty() ) {
      throw new ParrotException( "Messages not found." );
    }
    return list;
  }
}
