/*
 * Runs blocking calls on four REST service objects away from the caller's thread and reports each
 * outcome through a callback. Each public Async method wraps one service call in a Runnable. Most
 * are submitted to a single-thread executor, so they run one at a time in submission order. The
 * two upload methods go to a separate three-thread pool and may overlap with each other and with
 * everything else. Each task ends by calling postResponse with the stored handler, passing either
 * the result and a null error or a null result and the caught ParrotException. shutdownExecutors
 * stops both pools.
 */
package com.dalvomex.im;

import android.os.Handler;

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

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Package-private, so only classes in com.dalvomex.im can create it. Each instance owns its two
 * thread pools, and their worker threads stay alive until shutdownExecutors is called.
 */
class IMAsyncService {

	/**
	 * Each service is created once in the constructor and shared by all tasks. Non-upload tasks
	 * run on one thread, so calls to groupService, roomService and guestService never overlap.
	 * personalService is also used by the upload tasks on uploadExecutor, so its upload calls can
	 * run at the same time as its other calls.
	 */
	private IMPersonalService personalService;
	private IMGroupService groupService;
    private IMRoomService roomService;
    private IMGuestService guestService;
	/**
	 * One worker thread with an unbounded queue: tasks run strictly in submission order, so one
	 * slow request delays every later non-upload call made on this instance.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * Up to three uploads run at once and a fourth waits in the queue; uploads here neither wait
	 * behind nor delay tasks on executor.
	 */
	private ExecutorService uploadExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Handed unchanged to every postResponse call together with the result or the error; the
	 * constructor stores it without a null check.
	 */
	private Handler handler;

	/**
	 * All four services are built with the same baseUrl.
	 */
	public IMAsyncService(String baseUrl, Handler mainThreadHandler) {
		this.personalService = new IMPersonalService(baseUrl);
		this.groupService = new IMGroupService(baseUrl);
        this.roomService = new IMRoomService(baseUrl);
        this.guestService = new IMGuestService(baseUrl);
		this.handler = mainThreadHandler;
	}


	// ////////////////////////////////////////////////////////////////
	// //////////// Personal Method//////////
	// ///////////////////////////////////////////////////////////////

	public void getUserInfoAsync(final String userId, final DataHandler<UserInfo> callback) {
		// Returns at once and the result arrives later through callback. On success the error
		// argument is null; on a ParrotException the result is null. Callers should test the error
		// to tell the two cases apart, because a null result alone is not proof of failure.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					UserInfo result = personalService.getUserInfo(userId);
					// Only ParrotException is turned into an error callback; any other exception
					// thrown by the service is not caught here and produces no callback.
					callback.postResponse(handler, result, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Same pattern as getUserInfoAsync, but a DataListHandler receives the whole List in a single
	 * postResponse call.
	 */
	public void getFriendsAsync(final String userId, final DataListHandler<Friend> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<Friend> result = personalService.getFriends(userId);
					callback.postResponse(handler, result, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * For Void operations success is posted as (null, null), so a non-null error is the only sign
	 * of failure.
	 */
	public void addFriendAsync(final String userId, final String friendId, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					personalService.addFriend(userId, friendId);
                    callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Add and remove share the single executor, so an addFriendAsync followed by removeFriendAsync
	 * for the same friendId reaches personalService in that order.
	 */
	public void removeFriendAsync(final String userId, final String friendId, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					personalService.removeFriend(userId, friendId);
                    callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * ownerId and friendId are passed to the service in this order; swapping them at a call site
	 * would query the relationship from the other side.
	 */
	public void getFriendInfoAsync(final String ownerId, final String friendId, final DataHandler<FriendInfo> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					FriendInfo friendInfo = personalService.getFriendInfo(ownerId, friendId);
					callback.postResponse(handler, friendInfo, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * fromDate and limit are forwarded unchanged, with no range check in this class.
	 */
	public void getRecentMessagesAsync(final String ownerId, final String friendId, final long fromDate, final int limit,
			final DataListHandler<MessageHistory> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<MessageHistory> messageHistory = personalService.getRecentMessages(ownerId, friendId, fromDate, limit);
					callback.postResponse(handler, messageHistory, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Lists strangers for userId through personalService and posts the List, or null with the
	 * ParrotException.
	 */
	public void getStrangersAsync(final String userId, final DataListHandler<Stranger> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<Stranger> result = personalService.getStrangers(userId);
					callback.postResponse(handler, result, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Same as getFriendInfoAsync but reads a StrangerInfo for the ownerId and strangerId pair.
	 */
	public void getStrangerInfoAsync(final String ownerId, final String strangerId, final DataHandler<StrangerInfo> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					StrangerInfo strangerInfo = personalService.getStrangerInfo(ownerId, strangerId);
					callback.postResponse(handler, strangerInfo, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Stranger counterpart of getRecentMessagesAsync, and it uses the same fromDate and limit
	 * pass-through.
	 */
	public void getStrangerRecentMessagesAsync(final String ownerId, final String strangerId, final long fromDate, final int limit,
			final DataListHandler<MessageHistory> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					List<MessageHistory> messageHistory = personalService.getStrangerRecentMessages(ownerId, strangerId,
							fromDate, limit);
					callback.postResponse(handler, messageHistory, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	public void getRecentGroupMessagesAsync(final String groupId, final long fromDate, final int limit,
			final DataListHandler<MessageHistory> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Group history is read through groupService even though this method sits
					// among the personal ones.
					List<MessageHistory> messageHistory = groupService.getRecentGroupMessages(groupId, fromDate, limit);
					callback.postResponse(handler, messageHistory, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	public void getGroupsAsync(final String ownerId, final DataListHandler<Group> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A user's groups are listed through personalService, not groupService.
					List<Group> groups = personalService.getGroups(ownerId);
					callback.postResponse(handler, groups, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * The ids list is not copied here, so changes the caller makes to it before the task runs are
	 * seen by groupService.
	 */
	public void createGroupAsync(final String ownerId, final String name, final List<String> ids,
			final DataHandler<Group> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Group group = groupService.createGroup(ownerId, name, ids);
					callback.postResponse(handler, group, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Unlike createGroupAsync, no owner id is passed to the service.
	 */
	public void createRoomAsync(final String name, final List<String> ids, final DataHandler<Room> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// name and ids are passed through unchanged.
					Room room = roomService.createRoom(name, ids);
					callback.postResponse(handler, room, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Deletes through groupService; a successful delete posts (null, null).
	 */
	public void deleteGroupAsync(final String targetId, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					groupService.deleteGroup(targetId);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}
	
	/**
	 * Room counterpart of deleteGroupAsync, and it goes through roomService.
	 */
	public void deleteRoomAsync(final String targetId, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					roomService.deleteRoom(targetId);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * The Group object is captured by reference, so fields changed on it before the task runs are
	 * what updateGroup receives.
	 */
	public void updateGroupAsync(final Group group, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					groupService.updateGroup(group);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}
	
	/**
	 * Room counterpart of updateGroupAsync, and the same capture-by-reference rule applies to
	 * room.
	 */
	public void updateRoomAsync(final Room room, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					roomService.updateRoom(room);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Posts the Group that groupService returns, or null together with the error.
	 */
	public void getGroupInfoAsync(final String targetId, final DataHandler<Group> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Group group = groupService.getGroupInfo(targetId);
					callback.postResponse(handler, group, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}
	
	/**
	 * Posts the Room that roomService returns, or null together with the error.
	 */
	public void getRoomInfoAsync(final String roomId, final DataHandler<Room> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Room room = roomService.getRoomInfo(roomId);
					callback.postResponse(handler, room, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * newMembers is captured without a copy, as in createGroupAsync.
	 */
	public void addGroupMembersAsync(final String targetId, final List<String> newMembers, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					groupService.addGroupMember(targetId, newMembers);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}
	
	/**
	 * Room counterpart of addGroupMembersAsync, and newMembers is not copied.
	 */
	public void addRoomMembersAsync(final String roomId, final List<String> newMembers, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					roomService.addRoomMember(roomId, newMembers);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * members is passed as one list, so the service receives a single call for all of them.
	 */
	public void removeGroupMembersAsync(final String targetId, final List<String> members, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					groupService.removeGroupMember(targetId, members);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}
	
	/**
	 * Room counterpart of removeGroupMembersAsync, and it goes through roomService.
	 */
	public void removeRoomMembersAsync(final String targetId, final List<String> members, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					roomService.removeRoomMember(targetId, members);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}
	
	public void getRoomsAsync(final String userId, final DataListHandler<Room> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Rooms are listed through personalService by user, while the other room
					// operations go through roomService.
					List<Room> rooms = personalService.getRooms(userId);
					callback.postResponse(handler, rooms, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * sort is not declared final but is captured by the Runnable, so it must not be reassigned
	 * in this method.
	 */
	public void searchRoomsAsync(final Map<String, String> conditions,String sort, final int page,final int limit,final DataListHandler<Room> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The service takes page and limit first, then conditions and sort, which is a
					// different order from this method's parameters.
					List<Room> rooms = roomService.searchRooms(page,limit,conditions,sort);
					callback.postResponse(handler, rooms, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Same argument reordering as searchRoomsAsync; sort is again captured without being declared
	 * final.
	 */
	public void searchGroupsAsync(final Map<String, String> conditions,String sort, final int page,final int limit,final DataListHandler<Group> callback) {
		executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Group> groups = groupService.searchGroups(page,limit,conditions,sort);
                    callback.postResponse(handler, groups, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
	}

	/**
	 * Removes a room's attributes through roomService and posts (null, null) on success.
	 */
	public void deleteRoomAttributesAsync(final String roomId, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    roomService.deleteAttributes(roomId);
                    callback.postResponse(handler, null, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
	}

	/**
	 * Posts the JSONObject that roomService returns for the room.
	 */
	public void getRoomAttributesAsync(final String roomId, final DataHandler<JSONObject> callback) {
		executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject attributes = roomService.getAttributes(roomId);
                    callback.postResponse(handler, attributes, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
	}

	public void setOrUpdateGroupAttributesAsync(final String targetId, final JSONObject attributes,
			final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                	// Calls setOrUpdateAttributes, which is a different service method from the
                	// setAttributes used by setGroupAttributesAsync.
                	groupService.setOrUpdateAttributes(targetId, attributes);
                    callback.postResponse(handler, null, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
	}

    /**
     * Room counterpart of setOrUpdateGroupAttributesAsync; the attributes object is not copied
     * before the task runs.
     */
    public void setOrUpdateRoomAttributesAsync(final String roomId, final JSONObject attributes, final DataHandler<Void> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    roomService.setOrUpdateAttributes(roomId, attributes);
                    callback.postResponse(handler, null, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

	public void setRoomAttributesAsync(final String roomId, final JSONObject attributes, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Calls setAttributes rather than setOrUpdateAttributes; the two room
                    // attribute methods are not interchangeable here.
                    roomService.setAttributes(roomId, attributes);
                    callback.postResponse(handler, null, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
	}

	/**
	 * Group counterpart of setRoomAttributesAsync.
	 */
	public void setGroupAttributesAsync(final String targetId, final JSONObject attributes, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    groupService.setAttributes(targetId, attributes);
                    callback.postResponse(handler, null, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
	}

	public void uploadFileAsync(final File file, final DataHandler<String> callback) {
		uploadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on uploadExecutor and passes null as the file name;
					// uploadNamedFileAsync is the same call with a caller-supplied name.
					String result = personalService.uploadFile(file, null);
					callback.postResponse(handler, result, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * Because of the three-thread pool, callbacks from several uploads can arrive in a different
	 * order than the uploads were started.
	 */
	public void uploadNamedFileAsync(final File file, final String fileName, final DataHandler<String> callback) {
		uploadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String result = personalService.uploadFile(file, fileName);
					callback.postResponse(handler, result, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

	/**
	 * installIds is forwarded as one list for userId.
	 */
	public void deleteInstallIdsAsync(final String userId, final List<String> installIds, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					personalService.deleteInstallIds(userId, installIds);
					callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}
			}
		});
	}

    public void createGuestAsync(final String guestId, final JSONObject info, final DataHandler<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The String that guestService returns for the new guest is posted as the
                    // result.
                    String createResult = guestService.createGuest(guestId, info);
                    callback.postResponse(handler, createResult, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

    /**
     * Posts the guest's info as the JSONObject that guestService returns.
     */
    public void getGuestInfoAsync(final String guestId, final DataHandler<JSONObject> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = guestService.getInfo(guestId);
                    callback.postResponse(handler, result, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });

    }

    public void getGuestRecentMessagesAsync(final String guestId, final String targetId, final long fromDate, final int limit,
                                             final DataListHandler<MessageHistory> callback) {
        // Uses the same single executor as the other non-upload methods; the explicit this changes
        // nothing.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<MessageHistory> messageHistory = guestService.getRecentMessages(guestId, targetId, fromDate, limit);
                    callback.postResponse(handler, messageHistory, null);
                } catch (ParrotException e) {
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

	/**
	 * Sends message on behalf of userId through personalService; success posts (null, null).
	 */
	public void sendSystemMessageAsync(final String userId, final Message message, final DataHandler<Void> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					personalService.sendSystemMessage(userId, message);
                    callback.postResponse(handler, null, null);
				} catch (ParrotException e) {
					callback.postResponse(handler, null, e);
				}

			}
		});
	}

    public void searchUsersAsync(final Map<String, String> conditions,String sort, final int page,final int limit,final DataListHandler<User> callback){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // The service takes page and limit first, then conditions and sort, which is a
                    // different order from this method's parameters.
                    List<User> users = personalService.searchUser(page,limit,conditions,sort);
                    callback.postResponse(handler, users, null);
                }catch (ParrotException e){
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

    public void updateUserAsync(final String userId, final int type, final DataHandler<Void> callback){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // type is an int passed unchanged, and no range is checked here.
                    personalService.updateUser(userId, type);
                    callback.postResponse(handler, null, null);
                }catch (ParrotException e){
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

    /**
     * Goes through personalService for user-level attributes.
     */
    public void setUserAttributesAsync(final String userId, final JSONObject attributes, final DataHandler<Void> callback){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // The method name says set, but it calls setOrUpdateAttributes;
                    // saveUserAttributesAsync calls saveAttributes instead.
                    personalService.setOrUpdateAttributes(userId, attributes);
                    callback.postResponse(handler, null, null);
                }catch (ParrotException e){
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

    public void saveUserAttributesAsync(final String userId, final JSONObject attributes, final DataHandler<Void> callback){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    personalService.saveAttributes(userId, attributes);
                    callback.postResponse(handler, null, null);
                }catch (ParrotException e){
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

    /**
     * Posts the user's attributes as the JSONObject that personalService returns.
     */
    public void getUserAttributesAsync(final String userId, final DataHandler<JSONObject> callback){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject attributes = personalService.getAttributes(userId);
                    callback.postResponse(handler, attributes, null);
                }catch (ParrotException e){
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

    /**
     * Removes the user's attributes and posts (null, null) on success.
     */
    public void deleteUserAttributesAsync(final String userId, final DataHandler<Void> callback){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    personalService.deleteAttributes(userId);
                    callback.postResponse(handler, null, null);
                }catch (ParrotException e){
                    callback.postResponse(handler, null, e);
                }
            }
        });
    }

	/**
	 * shutdown lets tasks already queued finish, so their callbacks still fire. After it, any
	 * Async call makes execute throw RejectedExecutionException on the caller's thread, and the
	 * pools on this instance cannot be restarted.
	 */
	public void shutdownExecutors() {
		this.executor.shutdown();
		this.uploadExecutor.shutdown();
	}
}
