/*
 * Builds the user's contact list from two sources and exposes it through a live list and an event
 * bus. Loading is a Bolts task chain. It reads the device's phone numbers in the background and
 * normalizes them, then queries users whose phone numbers match, then queries users linked by
 * accepted friend requests. It merges both results, leaving out the current user and duplicates.
 * ContactListModel runs this chain, and each loading start, finish or data change posts this
 * manager on the event bus. load must be called to start a load; until data arrives,
 * getContactList reads as empty.
 */
package com.pelteza.lolchat.model;

import android.content.Context;
import android.text.TextUtils;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Function;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.pelteza.lolchat.util.dynamic.DynamicDataModel;
import com.pelteza.lolchat.util.dynamic.ILoadingStatusListener;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class ContactManager {
    private static final String TAG = ContactManager.class.getSimpleName();
    /**
     * Converts a ParseUser to a contact; the cast requires every input to be a TCUser.
     */
    public static final Function<ParseUser, TCContact> UserToContact = new Function<ParseUser, TCContact>() {
        @Override
        public TCContact apply(ParseUser input) {
            return ((TCUser) input).toContact();
        }
    };
    private static final List<TCContact> EMPTY_CONTACTS = Arrays.asList();
    private EventBus eventBus = new EventBus();
    /**
     * A view, not a copy: each access forwards to the model's current data, so the list follows
     * every reload and reads as empty while the model holds no data.
     */
    private List<TCContact> contactList = new ForwardingList<TCContact>() {
        @Override
        protected List<TCContact> delegate() {
            List<TCContact> contacts = contactListModel.getContacts();
            if (contacts == null)
                contacts = EMPTY_CONTACTS;

            return contacts;
        }
    };

    private ContactListModel contactListModel;
    private final Context context;

    public ContactManager(final Context context, String userId) {

        this.context = context;

        //Initialize contact list model
        contactListModel = new ContactListModel() ;

        // All three callbacks post the same manager instance, so subscribers must read its state,
        // such as isLoading or getContactList, rather than rely on the event itself.
        contactListModel.registerListener(new ILoadingStatusListener() {
            @Override
            public void onLoadingStarted() {
                eventBus.post(ContactManager.this);
            }

            @Override
            public void onLoadingFinished(Exception exception) {
                eventBus.post(ContactManager.this);
            }

            @Override
            public void onDataChanged() {
                eventBus.post(ContactManager.this);
            }
        });
    }

    private static Task<List<TCContact>> loadContactList(final Context context) {

        // Carries the phone-matched users past the friend-request step, whose result becomes the
        // task's value.
        final Capture<List<TCUser>> localUsersCap = new Capture<>();
        return Task.callInBackground(new Callable<List<ContactNumber>>() {
            @Override
            public List<ContactNumber> call() throws Exception {
                return ContactLoader.loadContacts(context);
            }
        }).onSuccessTask(new Continuation<List<ContactNumber>, Task<List<TCUser>>>() {
            @Override
            public Task<List<TCUser>> then(Task<List<ContactNumber>> task) throws Exception {
                // Each device number is normalized into the digits-only form so it can match the
                // users' stored intPhoneNumber field.
                List<String> normedNumbers = getNumbers(context, task);

                return findUsersWithLocalNumbers(normedNumbers);
            }
        }).onSuccessTask(new Continuation<List<TCUser>, Task<List<TCUser>>>() {
            @Override
            public Task<List<TCUser>> then(Task<List<TCUser>> task) throws Exception {
                //Store local users on local variable for later use
                localUsersCap.set(task.getResult());
                return findUsersWithFriendRequestInfo();
            }
        }).onSuccess(new Continuation<List<TCUser>, List<TCContact>>() {
            @Override
            public List<TCContact> then(Task<List<TCUser>> task) throws Exception {

                final List<TCUser> addedUsers = task.getResult();
                final List<TCUser> localUsers = localUsersCap.get();

                final Set<String> addedUserIds = new HashSet<>();
                final List<TCUser> allUsers = new ArrayList<TCUser>();

                // Users from friend requests are passed in first, so for a user in both lists the
                // friend-request copy is kept; the set of object ids turns every later copy into a
                // no-op.
                Function<TCUser, Void> addFunc = new Function<TCUser, Void>() {
                    @Override
                    public Void apply(TCUser input) {

                        //Ignore current user
                        if (!TextUtils.equals(input.getObjectId(), TCUser.get().getObjectId())) {

                            //And avoid duplicated contacts
                            if (addedUserIds.add(input.getObjectId())) {
                                allUsers.add(input);
                            }
                        }
                        return null;
                    }
                };
                for (TCUser user : Iterables.concat(addedUsers, localUsers)) {
                    addFunc.apply(user);
                }

                // Lists.transform returns a lazy view, so each contact is built again every time
                // an element is read.
                return userToContacts(allUsers);

            }
        });
    }

    private static  Task<List<TCUser>> findUsersWithLocalNumbers(List<String> normedNumbers) {

        // Finds registered users whose intPhoneNumber equals any of the normalized device numbers;
        // cast narrows the task's result to TCUser.
        return TCUser.getQuery()
                .whereContainedIn("intPhoneNumber", normedNumbers)
                .findInBackground()
                .cast();
    }

    private static Task<List<TCUser>> findUsersWithFriendRequestInfo() {

        //This query finds users that have an accepted friend request with the current user.
        //This is needed because friend requests could have been made before both parts load all contacts.

        return ParseQuery.or(Arrays.asList(
                ParseQuery.getQuery(TCFriendRequest.class).whereEqualTo("requested", TCUser.get()),
                ParseQuery.getQuery(TCFriendRequest.class).whereEqualTo("requestor", TCUser.get())
                ))
                .whereEqualTo("state", "accepted")
                .include("requested")
                .include("requestor")
                .findInBackground().onSuccess(new Continuation<List<TCFriendRequest>, List<TCUser>>() {

                    @Override
                    public List<TCUser> then(Task<List<TCFriendRequest>> task) throws Exception {
                        // For each accepted request, returns the side that is not the current
                        // user; e.g. when the current user is the requestor, the requested user is
                        // taken. Both sides are fetched in full by the include calls above.
                        return Lists.transform(task.getResult(), new Function<TCFriendRequest, TCUser>() {
                            @Override
                            public TCUser apply(TCFriendRequest input) {
                                return TextUtils.equals(input.get_requestor().getObjectId(), TCUser.get().getObjectId()) ?
                                        input.get_requested() : input.get_requestor();
                            }
                        });
                    }                });
    }

    private static List<TCContact> userToContacts(List<TCUser> userList) {
        return Lists.transform(userList, UserToContact);
    }

    private static List<String> getNumbers(final Context context, Task<List<ContactNumber>> task) {

        return Lists.transform(task.getResult(), new Function<ContactNumber, String>() {
            @Override
            public String apply(ContactNumber input) {
                return ContactLoader.normNumber(context, input.number);
            }
        });
    }

    public List<TCContact> getContactList() {
        return contactList;
    }

    public void load() {
        // Starts the task chain; progress and results reach listeners through the event bus.
        contactListModel.load(null);
    }

    public boolean isLoading() {
        return contactListModel.getIsLoading();
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * The current user's own id returns a new contact built from the logged-in user; any other id
     * is searched one by one through the current list, giving null if it is absent.
     */
    public TCContact getContact(String userId) {
        //Check if its the current user itself
        if (!TextUtils.equals(TCUser.get().getObjectId(), userId)) {
            for (TCContact contact : getContactList()) {
                if (TextUtils.equals(contact.userId, userId)) {
                    return contact;
                }
            }
            return null;
        } else {
            return TCUser.get().toContact();
        }

    }

    /**
     * An inner class, so the loader function can reach the outer manager's context; the Void input
     * is ignored on each load.
     */
    public class ContactListModel extends DynamicDataModel<Void, List<TCContact>> {

        ContactListModel() {
            super(new Function<Void, Task<List<TCContact>>>() {
                @Override
                public Task<List<TCContact>> apply(Void input) {

                    return loadContactList(context);
                }
            });
        }

        public List<TCContact> getContacts() {
            return getData();
        }
    }


}
