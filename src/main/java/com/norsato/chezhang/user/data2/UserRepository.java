/*
 * Implements UserService by mixing server calls through the app's remote client with rows cached
 * in local entity tables. UserRepository handles the current user, registration and contacts,
 * while the inner UserStore serves passengers, orders, coupons, reward logs and ticket images. The
 * mapper classes turn each entity to and from table rows, and the tables are registered with these
 * mappers. UserStore's constructor registers the User table, while initStore must run before the
 * passenger, contact, OAuth and reward-log tables exist. Many lookups read the local table first
 * and fall back to the server only when it is empty, writing fetched items back so the next read
 * is served locally.
 */
package com.norsato.chezhang.user.data2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norsato.chezhang.AppCore;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.AddressFriend;
import com.norsato.chezhang.user.Coupon;
import com.norsato.chezhang.user.OAuthAccount;
import com.norsato.chezhang.user.RewardLog;
import com.norsato.chezhang.user.TradeRecord;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.chezhang.user.data.UserDataService;
import com.norsato.util.DateUtil;
import com.norsato.mobile.persistence.CursorList;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.ChatSession;
import com.norsato.tern.EntityCursor;
import com.norsato.tern.EntityMapper;
import com.norsato.tern.EntityTable;
import com.norsato.tern.FieldSpec;
import com.norsato.tern.FieldType;
import com.norsato.tern.FieldValue;
import com.norsato.tern.MapperDescriptor;
import com.norsato.tern.MapperRegistry;
import com.norsato.tern.MappingRow;
import com.norsato.tern.util.StringUtil;
import com.norsato.tern.ext.CursorLists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Every entity built here is handed the shared store, so entities read through the mappers and
 * entities created directly both reach the same UserStore.
 */
public final class UserRepository implements UserService {
    /**
     * context must be assigned before the UserStore is built, because UserStore's userTable field
     * initializer and constructor both read context at once.
     */
    public UserRepository(AppCore appcore) {
        context = appcore;
        store = new UserStore();
    }

    @Override
    public final User getCurrentUser() {
        // The session key is built from fixed parts, so every call looks up the same single local
        // User row.
        ChatSession ticket = ChatSession.of("android_chief", User.class.getSimpleName());
        User user = (User) context.findEntity(User.class).get(ticket);
        // On first run no row exists yet, so a default user is built under the same key and
        // flushed, and the next call finds it in the table.
        if (user == null) {
            user = new User(store, ticket.getId());
            user.setUserId("$android_chief@mail.example");
            user.setPassword(User.DEFAULT_KEY);
            user.flush();
        }
        return user;
    }

    /**
     * Registers the remaining entity tables and their aliases; until this runs, UserStore's
     * passenger, contact, OAuth and reward-log tables stay null and createAddressFriend cannot
     * work. The result is a constant false, so callers cannot use it to tell whether setup worked.
     */
    public final boolean initStore() {
        store.initTables();
        return false;
    }

    @Override
    public final User getUserByMobile(String mobile) {
        // Server lookup only; a failed response gives null rather than an exception, and the local
        // User table is not consulted.
        Response response = context.getRemoteClient().call("loadUserMsg", Param.of("id", mobile));
        return (User) (response.isSuccess() ? response.getResult() : null);
    }

    @Override
    public final User register(String password, String mobile, String nick, String userid) {
        // The token is a digest of a digest: the mobile is hashed, the password is appended to
        // that hash, and the whole string is hashed again. For a given mobile and password the
        // token is therefore reproducible without sending either value raw.
        String checksum = StringUtil.digest(new StringBuilder(String.valueOf(StringUtil.digest(mobile))).append(password).toString());
        // Besides the token, the nick argument is sent under psw and the userid argument under
        // nick_name; null comes back when the server rejects the call.
        Response response = context.getRemoteClient().call("passwordSetting", Param.of("token", checksum), Param.of("psw", nick), Param.of("nick_name", userid));
        return (User) (response.isSuccess() ? response.getResult() : null);
    }

    @Override
    public final List getUsualList() {
        // The table is absent when initStore has not run, and that case yields an empty list
        // instead of a failed query.
        EntityTable entitytable = context.findEntity(AddressFriend.class);
        List list;
        if (entitytable == null) {
            list = Collections.emptyList();
        } else {
            // Newest contacts come first because the query orders by the timestamp column
            // descending.
            EntityCursor entitycursor = entitytable.query("1=1  ORDER BY timestamp DESC ");
            List list1 = CursorLists.toList(entitycursor, -1);
            // The cursor is closed right after copying its rows, so the returned list does not
            // depend on an open cursor.
            CursorList.close(entitycursor);
            ArrayList arraylist = new ArrayList();
            if (list1 == null || list1.isEmpty()) {
                list = Collections.emptyList();
            } else {
                // Null entries from the cursor are dropped; for example a cursor giving [a, null,
                // b] yields [a, b] in the same order.
                for (Iterator iterator = list1.iterator(); iterator.hasNext(); ) {
                    AddressFriend addressfriend = (AddressFriend) iterator.next();
                    if (addressfriend != null) {
                        arraylist.add(addressfriend);
                    }
                }

                list = arraylist;
            }
        }
        return list;
    }

    @Override
    public final AddressFriend getAddressFriend() {
        // Delegates to UserStore, which needs the contact table from initStore to mint a new key.
        return store.createAddressFriend();
    }

    /**
     * Looks the user up by the account column even though the parameter is named mobile; a null
     * argument becomes the text "null" through String.valueOf.
     */
    @Override
    public final User getUserByEmail(String mobile) {
        // quotes are doubled so the value cannot break out of the SQL literal
        EntityCursor cursor = store.getTable(User.class).query((new StringBuilder("1=1 and account='")).append(String.valueOf(mobile).replace("'", "''")).append("'").toString());
        // A row is returned only when the cursor exists, moveTo(1) succeeds and a row remains;
        // every other case gives null.
        if (cursor != null && cursor.moveTo(1) && cursor.hasNext()) {
            User user = (User) cursor.next();
            return user;
        } else {
            return null;
        }
    }

    /**
     * The data service handed to every entity; it owns the table handles and forwards most calls
     * to the server through the outer context.
     */
    final class UserStore implements UserDataService {
        /**
         * Filled only by initTables, so it stays null until initStore is called.
         */
        protected EntityTable oAuthAccountTable;
        protected EntityTable passengerTable;
        protected EntityTable rewardLogTable;
        /**
         * The User table is registered as the instance is built, before the constructor body runs,
         * which is what lets the constructor look up the User mapper.
         */
        final EntityTable userTable = context.registerEntity(User.class, new UserMapper());
        /**
         * Read by createAddressFriend to mint keys, so it must be set by initTables first.
         */
        private EntityTable addressFriendTable;

        /**
         * The alias lookups at the end depend on the registrations above them, since getMapper
         * needs the UsualPassenger and RewardLog mappers already registered.
         */
        public void initTables() {
            passengerTable = context.registerEntity(UsualPassenger.class, new UsualPassengerMapper());
            addressFriendTable = context.registerEntity(AddressFriend.class, new AddressFriendMapper());
            oAuthAccountTable = context.registerEntity(OAuthAccount.class, new OAuthAccountMapper());
            rewardLogTable = context.registerEntity(RewardLog.class, new RewardLogMapper());
            MapperRegistry mapperregistry = context.getEntityStore().getMapperRegistry();
            mapperregistry.registerAlias(mapperregistry.getMapper(UsualPassenger.class), "Passenger");
            mapperregistry.registerAlias(mapperregistry.getMapper(RewardLog.class), "RewardLog");
        }

        /**
         * Runs after the userTable initializer, so the User mapper is already in the registry when
         * its alias is added. Coupon is registered without a table, and the gift-record mapper is
         * added only under an alias.
         */
        UserStore() {
            MapperRegistry mapperregistry = context.getEntityStore().getMapperRegistry();
            mapperregistry.registerAlias(mapperregistry.getMapper(User.class), "User");
            mapperregistry.register(new CouponMapper(), Coupon.class);
            mapperregistry.registerAlias(mapperregistry.getMapper(Coupon.class), "Coupon");
            mapperregistry.registerAlias(new GiftRecordMapper(), "GiftRecord");
        }

        @Override
        public EntityTable getTable(Class class1) {
            // Returns whatever the context holds for the class, which may be null for a class
            // whose table is not registered yet.
            return context.findEntity(class1);
        }

        @Override
        public boolean verifyUser(String login, String password) {
            // Success alone is not enough: the response must also carry a non-null User for this
            // to return true.
            Response response = context.getRemoteClient().call("modifyInfo", Param.of("name", login), Param.of("info", password));
            return response.isSuccess() ? ((User) response.getResult() != null) : false;
        }

        @Override
        public boolean saveAvatar(byte abyte0[]) {
            // The raw bytes go to the server as they are; nothing is stored locally and only the
            // success flag comes back.
            Response response = context.getRemoteClient().call("upLoadUserIcon", Param.of("image", abyte0));
            return response.isSuccess();
        }

        @Override
        public UsualPassenger saveUsualPassenger(UsualPassenger usualpassenger) {
            // The passenger is identified by its key's short id, and its address value is sent as
            // the mobile parameter. The local row is not updated here; callers get the server's
            // copy or null.
            Response response = context.getRemoteClient().call("modifyPassenger", Param.of("id", usualpassenger.getKey().getShortId()), Param.of("name", usualpassenger.getName()), Param.of("mobile", usualpassenger.getAddress()), Param.of("idCard", usualpassenger.getIdCard()));
            return (UsualPassenger) (response.isSuccess() ? response.getResult() : null);
        }

        @Override
        public UsualPassenger findUsualPassenger(String login, String password, String account) {
            // login is sent as name, account as mobile and password as idCard, and the server's
            // new passenger, or null on failure, is returned.
            Response response = context.getRemoteClient().call("createPassenger", Param.of("name", login), Param.of("mobile", account), Param.of("idCard", password));
            return (UsualPassenger) (response.isSuccess() ? response.getResult() : null);
        }

        @Override
        public List getOrderList() {
            // Local cache first: only an empty or missing local list causes a server fetch.
            List list = getRouteList();
            if (list == null || list.size() <= 0) {
                Response response = context.getRemoteClient().call("getPassengers");
                // A failed server call returns null, which callers must tell apart from an empty
                // list meaning no passengers.
                if (response.isSuccess()) {
                    List list1 = (List) response.getResult();
                    List list2;
                    if (list1 != null) {
                        list2 = list1;
                    } else {
                        list2 = Collections.emptyList();
                    }
                    for (Iterator iterator = list2.iterator(); iterator.hasNext(); ) {
                        UsualPassenger usualpassenger = (UsualPassenger) iterator.next();
                        if (usualpassenger != null) {
                            // Each fetched passenger is touched and flushed so it lands in the
                            // local table, letting the next call return from getRouteList without
                            // the server.
                            usualpassenger.touch();
                            usualpassenger.flush();
                        }
                    }

                    return list2;
                } else {
                    return null;
                }
            } else {
                return list;
            }
        }

        @Override
        public List getRouteList() {
            // Same shape as getUsualList but for passengers; unlike that method, the rows are
            // returned as the cursor gave them, with no null filtering.
            EntityTable entitytable = context.findEntity(UsualPassenger.class);
            List list;
            if (entitytable == null) {
                list = Collections.emptyList();
            } else {
                EntityCursor entitycursor = entitytable.query("1=1  ORDER BY timestamp DESC ");
                List list1 = CursorLists.toList(entitycursor, -1);
                CursorList.close(entitycursor);
                list = list1;
            }
            return list;
        }

        @Override
        public List getOrdersPage(int page) {
            // With no Order table the result is empty; otherwise both normal and booked orders are
            // merged, filtered by the page code and sorted.
            EntityTable entitytable = context.findEntity(Order.class);
            List list;
            if (entitytable != null) {
                EntityCursor entitycursor = entitytable.query("1=1 ORDER BY create_time DESC");
                // Normal orders go in first, then BookOrder rows are appended to the same list;
                // order at this point does not matter because the result is sorted at the end.
                ArrayList arraylist = new ArrayList();
                if (entitycursor.getCount() > 0) {
                    arraylist.addAll(CursorLists.toList(entitycursor, -1));
                }
                CursorList.close(entitycursor);
                // Presized to the merged count since the filtered result can never be larger.
                ArrayList arraylist1 = new ArrayList(arraylist.size());
                // Assumes the BookOrder table is registered whenever the Order table is, since its
                // handle is used without a null check.
                EntityCursor entitycursor1 = context.findEntity(BookOrder.class).query("1=1");
                if (entitycursor1.getCount() > 0) {
                    arraylist.addAll(CursorLists.toList(entitycursor1, -1));
                }
                CursorList.close(entitycursor1);
                // One clock reading taken before the loop, so every order is compared against the
                // same instant.
                Date aDate[] = new Date[1];
                aDate[0] = new Date();

                for (Iterator iterator = arraylist.iterator(); iterator.hasNext(); ) {
                    Order order = (Order) iterator.next();
                    if (order != null) {
                        Date exptime = null;
                        // Booked orders carry their own expiry; other orders take it from the
                        // return coach if there is one, else the outbound coach.
                        if (order instanceof BookOrder) {
                            exptime = ((BookOrder) order).getExpireTime();
                        } else {
                            Coach coach;
                            if (order.getReturnCoach() != null) {
                                coach = order.getReturnCoach();
                            } else {
                                coach = order.getGoCoach();
                            }
                            if (coach != null) {
                                exptime = coach.getExpireTime();
                                String notice = coach.getNotice();
                                // The notice is only parsed when the coach expires today, so a
                                // time of day taken from it cannot move the date.
                                if (!StringUtil.isEmpty(notice) && DateUtil.isSameDay(exptime, aDate[0])) {
                                    // take the HH:mm after '~' in the notice as the time of day
                                    try {
                                        // Takes characters 6 to 16, splits on '~' and reads hour
                                        // and minute from the second piece. For a notice whose
                                        // slice is 08:00~17:30 the time becomes 17:30 via Calendar
                                        // fields 11 (HOUR_OF_DAY) and 12 (MINUTE). A short notice
                                        // or missing '~' throws and is swallowed, keeping the
                                        // plain expiry time.
                                        String starttime = notice.substring(6, 17);
                                        String[] time = starttime.split("~");
                                        String[] aTime = time[1].split(":");
                                        int hour = StringUtil.parseInt(aTime[0]);
                                        int minute = StringUtil.parseInt(aTime[1]);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(exptime);
                                        calendar.set(11, hour);
                                        calendar.set(12, minute);
                                        exptime = calendar.getTime();
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                // An order with neither coach cannot be placed in time and is left
                                // out of every page, even pages that do not compare times.
                                continue;
                            }
                        }

                        // Page codes select the filter: 12 keeps paid or done orders already past
                        // their expiry, 10 keeps all paid or done ones, 6 keeps those awaiting
                        // payment, 11 keeps paid or done ones still ahead, and any other code
                        // behaves like 10. With now at noon, a paid order expiring at 09:00 lands
                        // on page 12 and one expiring at 17:30 on page 11.
                        if (page == 12) {
                            if (exptime != null && exptime.before(aDate[0]) && (order.matchesState(Order.STATUS_PAID) || order.matchesState(Order.STATUS_DONE))) {
                                arraylist1.add(order);
                            }
                        } else if (page == 10) {
                            if (order.matchesState(Order.STATUS_PAID) || order.matchesState(Order.STATUS_DONE)) {
                                arraylist1.add(order);
                            }
                        } else if (page == 6) {
                            if (order.isPayPending()) {
                                arraylist1.add(order);
                            }
                        } else if (page == 11) {
                            if (exptime != null && exptime.after(aDate[0]) && (order.matchesState(Order.STATUS_PAID) || order.matchesState(Order.STATUS_DONE))) {
                                arraylist1.add(order);
                            }
                        } else if (order.matchesState(Order.STATUS_PAID) || order.matchesState(Order.STATUS_DONE)) {
                            arraylist1.add(order);
                        }
                    }
                }
                // Upcoming orders are shown by departure, every other page by creation time.
                if (page == 11) {
                    Collections.sort(arraylist1, Order.BY_DEPARTURE_COMPARATOR);
                } else {
                    Collections.sort(arraylist1, Order.BY_CREATE_TIME_COMPARATOR);
                }
                list = arraylist1;
            } else {
                list = Collections.emptyList();
            }
            return list;
        }

        @Override
        public List getHistoryList(boolean valid) {
            // Asks the server for valid or invalid orders (1 or 0); the result is an empty list on
            // failure, never null.
            Response response = context.getRemoteClient().call("updateOrders", Param.of("isvalid", Integer.valueOf(valid ? 1 : 0)), Param.UNNOTIFY);
            ArrayList arraylist = new ArrayList();
            if (response.isSuccess()) {
                List list = (List) response.getResult();
                if (list != null && list.size() > 0) {
                    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                        Order order = (Order) iterator.next();
                        if (order != null) {
                            // Each returned order is written through Order.flushOrder so the local
                            // table holds it for getPassengers and the other local readers.
                            Order.flushOrder(order);
                        }
                    }

                    arraylist.addAll(list);
                }
            }
            return arraylist;
        }

        @Override
        public boolean deleteUsualPassenger(UsualPassenger usualpassenger) {
            // The server is asked first, and the local row is removed only after it succeeds, so a
            // refused delete leaves the cached passenger in place.
            Response response = context.getRemoteClient().call("removePassenger", Param.of("id", usualpassenger.getKey().getShortId()));
            boolean flag;
            if (response.isSuccess()) {
                context.findEntity(UsualPassenger.class).delete(usualpassenger.getKey().getId());
                flag = true;
            } else {
                flag = false;
            }
            return flag;
        }

        /**
         * Returns four counters: index 0 awaits payment, index 1 is paid or done and still ahead,
         * index 3 is paid or done and past, and index 2 is the sum of 1 and 3. For example one
         * pending order, one future paid order and one past done order give [1, 1, 1, 2].
         */
        @Override
        public int[] getSeatCounts() {
            EntityTable entitytable = context.findEntity(Order.class);

            int ai[] = new int[4];
            if (entitytable != null) {
                EntityCursor entitycursor = entitytable.query("1=1");
                List list = CursorLists.toList(entitycursor, -1);
                CursorList.close(entitycursor);
                // As in getOrdersPage, the BookOrder table is used without a null check once the
                // Order table exists.
                EntityCursor entitycursor1 = context.findEntity(BookOrder.class).query("1=1");
                if (entitycursor1.getCount() > 0) {
                    list.addAll(CursorLists.toList(entitycursor1, -1));
                }
                CursorList.close(entitycursor1);
                if (list.size() != 0) {
                    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                        Order order = (Order) iterator.next();
                        if (order != null) {
                            if (order.isPayPending()) {
                                ai[0] = 1 + ai[0];
                            } else if (order.matchesState(Order.STATUS_PAID) || order.matchesState(Order.STATUS_DONE)) {
                                Date date = new Date();
                                Date aDate[] = new Date[1];
                                if (order instanceof BookOrder) {
                                    BookOrder bookorder = (BookOrder) order;
                                    aDate[0] = bookorder.getExpireTime();
                                } else {
                                    // Unlike getOrdersPage, the outbound coach is used here even
                                    // when a return coach exists; the return coach is checked
                                    // later as a second chance.
                                    Coach coach = order.getGoCoach();
                                    if (coach != null) {
                                        aDate[0] = coach.getExpireTime();
                                        String notice = coach.getNotice();
                                        // Same notice parsing as getOrdersPage: the time after '~'
                                        // replaces the time of day only when the coach expires
                                        // today, and any parsing failure keeps the plain expiry.
                                        if (!StringUtil.isEmpty(notice) && DateUtil.isSameDay(aDate[0], date)) {
                                            // take the HH:mm after '~' in the notice as the time of day
                                            try {
                                                String starttime = notice.substring(6, 17);
                                                String[] time = starttime.split("~");
                                                String[] aTime = time[1].split(":");
                                                int hour = StringUtil.parseInt(aTime[0]);
                                                int minute = StringUtil.parseInt(aTime[1]);
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTime(aDate[0]);
                                                calendar.set(11, hour);
                                                calendar.set(12, minute);
                                                aDate[0] = calendar.getTime();
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else {
                                        // Orders without an outbound coach are left out of all
                                        // four counters.
                                        continue;
                                    }
                                }
                                if (aDate[0] != null) {
                                    if (aDate[0].after(date)) {
                                        ai[1] = 1 + ai[1];
                                    } else if (order.getReturnCoach() != null && order.getReturnCoach().getExpireTime().after(date)) {
                                        ai[1] = 1 + ai[1];
                                    } else {
                                        ai[3] = 1 + ai[3];
                                    }
                                    // Only orders with a known expiry reach this point, so index 2
                                    // counts every order placed in index 1 or index 3.
                                    ai[2] = 1 + ai[2];
                                }
                            }
                        }
                    }

                }
            }
            return ai;

        }

        @Override
        public double[] getPriceList() {
            Response response = context.getRemoteClient().call("getValidVoucher");
            // Starts at three zeros so a failed call or short reply still yields a full array.
            double ad[] = {
                    0.0D, 0.0D, 0.0D
            };
            if (response.isSuccess()) {
                String s = (String) response.getResult();
                if (!StringUtil.isEmpty(s)) {
                    // The pipe is escaped because split takes a regex. For 1.5|2|3 the result is
                    // [1.5, 2.0, 3.0]; a reply with one value leaves all three at zero, since the
                    // first two are set only together.
                    String as[] = s.split("\\|");
                    if (as.length >= 2) {
                        ad[0] = StringUtil.parseDouble(as[0]);
                        ad[1] = StringUtil.parseDouble(as[1]);
                    }
                    if (as.length >= 3) {
                        ad[2] = StringUtil.parseDouble(as[2]);
                    }
                }
            }
            return ad;
        }

        @Override
        public List getPagedList(int page, int paged) {
            // The first argument is sent as the coupon type and the second as the page number.
            Response response = context.getRemoteClient().call("getValidCouponWithType", Param.of("type", Integer.valueOf(page)), Param.of("page", Integer.valueOf(paged)));

            List list;
            if (response.isSuccess()) {
                List list1 = (List) response.getResult();
                // Success with no result becomes an empty list, so null means only that the call
                // failed.
                if (response.getResult() == null) {
                    list1 = Collections.emptyList();
                }
                list = list1;
            } else {
                list = null;
            }
            return list;
        }

        @Override
        public Bitmap buildTicketImage(String formatted, String ticketId, Date ticketDate, boolean flag) {
            // The fetch is expected to leave the image in app storage under ticketId, which the
            // next line then reads back.
            context.getRemoteClient().fetchImage(formatted, ticketId, ticketDate, flag);
            return context.getAppStorage().loadBitmap(ticketId, (BitmapFactory.Options) null);
        }

        @Override
        public Bitmap buildTicketThumb(String formatted, String ticketId, Date ticketDate, boolean flag) {
            // The thumbnail is stored under the ticket id with a thumbnail prefix, the same key
            // clearCache removes.
            String ticketThumbId = (new StringBuilder("thumbnail")).append(ticketId).toString();
            context.getRemoteClient().fetchThumbnail(formatted, ticketId, ticketThumbId, ticketDate, flag);
            return context.getAppStorage().loadBitmap(ticketThumbId, (BitmapFactory.Options) null);
        }

        @Override
        public void clearCache(String key) {
            String thumbId;
            // Both the image and its thumbnail key are removed; an IOException from the first
            // delete skips the second and is only printed.
            try {
                context.getAppStorage().delete(key);
                thumbId = (new StringBuilder("thumbnail")).append(key).toString();
                context.getAppStorage().delete(thumbId);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public List getPassengersByName(String id) {
            // Route favourites for the given id; null means the call failed and an empty list
            // means success with no result.
            Response response = context.getRemoteClient().call("favorRoutes", Param.of("id", id), Param.UNNOTIFY);
            List list;
            if (response.isSuccess()) {
                List list1 = (List) response.getResult();
                if (response.getResult() == null) {
                    list1 = Collections.emptyList();
                }
                list = list1;
            } else {
                list = null;
            }
            return list;
        }

        @Override
        public List getTicketsPage(int page) {
            Response response = context.getRemoteClient().call("loadRewardLogs", Param.of("page", Integer.valueOf(page)));
            List list;
            if (response.isSuccess()) {
                List list1 = (List) response.getResult();
                if (list1 == null) {
                    list1 = Collections.emptyList();
                }
                // Only the first page is written to the local table, so getStationList shows the
                // latest entries without storing every page.
                if (1 == page) {
                    for (Iterator iterator = list1.iterator(); iterator.hasNext(); ) {
                        RewardLog rewardlog = (RewardLog) iterator.next();
                        // Entries are dereferenced without a null check, so a null entry in page 1
                        // would throw here.
                        rewardlog.touch();
                        rewardlog.flush();
                    }
                }
                list = list1;
            } else {
                list = null;
            }
            return list;
        }

        public AddressFriend createAddressFriend() {
            // Builds an unsaved contact with a fresh key from the contact table; nothing is
            // written until the caller flushes it.
            return new AddressFriend(store, addressFriendTable.newKey().getId());
        }

        @Override
        public int getUnreadCount() {
            Response response = context.getRemoteClient().call("getValidCouponCount");
            // Returns -1 when the call fails, so callers can tell failure from a real count of
            // zero.
            int i = !response.isSuccess() ? -1 : ((Integer) response.getResult()).intValue();
            return i;
        }

        @Override
        public List getPassengers(boolean valid) {
            // Local orders are filtered by validity first and the server is asked only when none
            // match.
            EntityTable entitytable = context.findEntity(Order.class);
            ArrayList arraylist1 = new ArrayList();
            if (entitytable != null) {
                EntityCursor entitycursor = entitytable.query("1=1 ORDER BY create_time DESC");
                // Newest first, by create_time descending.
                List list = CursorLists.toList(entitycursor, Integer.MAX_VALUE);
                CursorList.close(entitycursor);

                Order order;
                for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                    order = (Order) iterator.next();
                    if (order == null) {
                        continue;
                    }
                    // Only orders whose isValid matches the argument are kept, so the valid and
                    // invalid lists do not overlap.
                    if (order.isValid() == valid) {
                        arraylist1.add(order);
                    }
                }

                if (arraylist1.size() == 0) {
                    // getHistoryList also flushes the fetched orders locally, so the next call
                    // finds them without the server.
                    List list1 = getHistoryList(valid);
                    if (list1 != null) {
                        arraylist1.addAll(list1);
                    }
                }
            }
            // Booked orders are added only to the valid list, after the fallback, so their
            // presence never suppresses the server fetch.
            if (valid) {
                EntityTable entitytable1 = context.findEntity(BookOrder.class);
                if (entitytable1 != null) {
                    EntityCursor entitycursor1 = entitytable1.query("1=1");
                    if (entitycursor1.getCount() > 0 && valid) {
                        arraylist1.addAll(CursorLists.toList(entitycursor1, -1));
                    }
                    CursorList.close(entitycursor1);
                }
            }
            return arraylist1;
        }

        @Override
        public List getStationList() {
            EntityTable entitytable = context.findEntity(RewardLog.class);
            List list;
            if (entitytable == null) {
                list = Collections.emptyList();
            } else {
                // Newest reward entries first, sorted by reward_time; 15 is the row limit passed
                // to CursorLists.
                EntityCursor entitycursor = entitytable.query("1=1 ORDER BY reward_time DESC");
                if (entitycursor != null) {
                    list = CursorLists.toList(entitycursor, 15);
                    CursorList.close(entitycursor);
                } else {
                    list = Collections.emptyList();
                }
            }
            return list;
        }

        @Override
        public Order getLastOrder() {
            // Finds the next trip still ahead: orders are sorted by departure and the first paid
            // or done normal order whose coach has not expired wins, else null.
            EntityTable entitytable = context.findEntity(Order.class);
            if (entitytable != null) {
                EntityCursor entitycursor = entitytable.query("1=1");
                ArrayList arraylist = new ArrayList();
                if (entitycursor.getCount() > 0) {
                    arraylist.addAll(CursorLists.toList(entitycursor, Integer.MAX_VALUE));
                }
                CursorList.close(entitycursor);
                Date date = new Date();
                Collections.sort(arraylist, Order.BY_DEPARTURE_COMPARATOR);
                for (Iterator iterator = arraylist.iterator(); iterator.hasNext(); ) {
                    Order order = (Order) iterator.next();
                    if (order != null && !(order instanceof BookOrder)) {
                        // The return coach takes priority when present, so a round trip counts as
                        // ahead until its return leg expires.
                        Coach coach = order.getReturnCoach() == null ? order.getGoCoach() : order.getReturnCoach();
                        if (coach != null && coach.getExpireTime().after(date) && (order.matchesState(Order.STATUS_PAID) || order.matchesState(Order.STATUS_DONE))) {
                            return order;
                        }
                    }
                }

            }
            return null;
        }

        @Override
        public List getRefundsPage(int page) {
            // Type 0 and type 1 use the same endpoint; a successful call may still return null
            // here, since no empty list is substituted.
            Response response = context.getRemoteClient().call("voucherRecord", Param.of("type", Integer.valueOf(0)), Param.of("page", Integer.valueOf(page)));
            List list;
            if (response.isSuccess()) {
                list = (List) response.getResult();
            } else {
                list = null;
            }
            return list;
        }

        @Override
        public List getCouponsPage(int page) {
            // Same as getRefundsPage with type 1.
            Response response = context.getRemoteClient().call("voucherRecord", Param.of("type", Integer.valueOf(1)), Param.of("page", Integer.valueOf(page)));
            List list;
            if (response.isSuccess()) {
                list = (List) response.getResult();
            } else {
                list = null;
            }
            return list;
        }
    }

    /**
     * Each property goes to a fixed column: address in mobile and phone in owner, both in read and
     * in write, so a written row reads back into the same fields.
     */
    final class AddressFriendMapper
            implements EntityMapper {

        @Override
        public Object read(MappingRow mappingrow) {
            // The stored id is turned back into a full key for the AddressFriend class before the
            // entity is built.
            String id = ChatSession.toId(
                    mappingrow.getField("id").getString(),
                    AddressFriend.class);
            AddressFriend addressfriend = new AddressFriend(store, id);
            addressfriend.setAddress(mappingrow.getField("mobile").getString());
            addressfriend.setName(mappingrow.getField("name").getString());
            addressfriend.setPhone(mappingrow.getField("owner").getString());
            addressfriend.setTimestamp(mappingrow.getField("timestamp").getDate());
            return addressfriend;
        }

        @Override
        public void write(Object obj, MappingRow mappingrow) {
            AddressFriend addressfriend = (AddressFriend) obj;
            // Stores the full key id, which read converts back with ChatSession.toId.
            mappingrow.put("id", FieldValue.ofString(addressfriend.getKey().getId()));
            mappingrow.put("mobile", FieldValue.ofString(addressfriend.getAddress()));
            mappingrow.put("name", FieldValue.ofString(addressfriend.getName()));
            mappingrow.put("owner", FieldValue.ofString(addressfriend.getPhone()));
            mappingrow.put("timestamp", FieldValue.ofDate(addressfriend.getTimestamp()));
        }

        @Override
        public MapperDescriptor describe() {
            // Declares the id plus the four columns used in read and write, so the table schema
            // matches both.
            return MapperDescriptor.of(AddressFriend.class,
                    new FieldSpec[]{
                            FieldSpec.ID, FieldSpec.of(FieldType.STRING, "mobile"), FieldSpec.of(FieldType.STRING, "name"), FieldSpec.of(FieldType.DATE, "timestamp"), FieldSpec.of(FieldType.STRING, "owner")
                    });
        }

    }

    /**
     * Coupons are registered in the constructor without a table of their own; this maps their
     * columns to the Coupon constructor and setters.
     */
    final class CouponMapper
            implements EntityMapper {

        @Override
        public Object read(MappingRow mappingrow) {
            String id;
            Date aDate[];
            String store;
            String name;
            int type;
            double value;
            Coupon coupon;

            id = mappingrow.getField("id").getString();
            aDate = new Date[4];
            aDate[0] = mappingrow.getField("dead_line").getDate();
            aDate[1] = mappingrow.getField("present_date").getDate();
            store = mappingrow.getField("scope").getString();
            name = mappingrow.getField("name").getString();
            type = mappingrow.getField("type").getInt();
            value = mappingrow.getField("value").getDouble();

            // Deadline and present date go into the constructor, while effect, status, use date
            // and source are set afterwards.
            coupon = new Coupon(id, name, type, value, store, aDate[0], aDate[1]);
            coupon.setEffectDate(mappingrow.getField("effect").getDate());
            coupon.setStatus(mappingrow.getField("status").getInt());
            coupon.setUseDate(mappingrow.getField("use_date").getDate());
            coupon.setWayToGain(mappingrow.getField("way_to_gain").getString());
            return coupon;
        }

        @Override
        public void write(Object obj, MappingRow mappingrow) {
            Coupon coupon = (Coupon) obj;
            // Each column here is the same one read uses for that property, so a written coupon
            // reads back unchanged.
            mappingrow.put("id", FieldValue.ofString(coupon.getCouponId()));
            mappingrow.put("dead_line", FieldValue.ofDate(coupon.getDeadline()));
            mappingrow.put("scope", FieldValue.ofString(coupon.getScope()));
            mappingrow.put("name", FieldValue.ofString(coupon.getName()));
            mappingrow.put("type", FieldValue.ofInt(coupon.getType()));
            mappingrow.put("value", FieldValue.ofDouble(Double.valueOf(coupon.getValue())));
            mappingrow.put("status", FieldValue.ofInt(coupon.getStatus()));
            mappingrow.put("effect", FieldValue.ofDate(coupon.getEffectDate()));
            mappingrow.put("way_to_gain", FieldValue.ofString(coupon.getWayToGain()));
            mappingrow.put("use_date", FieldValue.ofDate(coupon.getUseDate()));
            mappingrow.put("present_date", FieldValue.ofDate(coupon.getPresentDate()));
        }

        @Override
        public MapperDescriptor describe() {
            return null;
        }

    }

    /**
     * Maps trade records under the GiftRecord alias; the three columns amount, summary and time
     * are read and written in matching pairs.
     */
    final class GiftRecordMapper
            implements EntityMapper {

        @Override
        public Object read(MappingRow mappingrow) {
            TradeRecord traderecord = new TradeRecord();
            traderecord.setAmount(mappingrow.getField("amount").getDouble());
            traderecord.setSummary(mappingrow.getField("summary").getString());
            traderecord.setTime(mappingrow.getField("time").getDate());
            return traderecord;
        }

        @Override
        public void write(Object obj, MappingRow mappingrow) {
            TradeRecord traderecord = (TradeRecord) obj;
            mappingrow.put("amount", FieldValue.ofDouble(Double.valueOf(traderecord.getAmount())));
            mappingrow.put("summary", FieldValue.ofString(traderecord.getSummary()));
            mappingrow.put("time", FieldValue.ofDate(traderecord.getTime()));
        }

        @Override
        public MapperDescriptor describe() {
            MapperDescriptor.of(TradeRecord.class, FieldSpec.of(FieldType.DOUBLE, "amount"),
                    FieldSpec.of(FieldType.STRING, "summary"), FieldSpec.of(FieldType.DATE, "time"));
            return null;
        }

    }

    /**
     * Each accessor is paired with the same column in read and write, for example getAccessToken
     * with screen_name and getOpenId with refresh_token, so the column names do not match the
     * property names.
     */
    final class OAuthAccountMapper
            implements EntityMapper {

        @Override
        public Object read(MappingRow mappingrow) {
            // The id, type, open_id and open_key columns go to the constructor, in that order
            // after the store.
            OAuthAccount account = new OAuthAccount(store, mappingrow.getField("id").getString(), mappingrow.getField("type").getInt(), mappingrow.getField("open_id").getString(), mappingrow.getField("open_key").getString());
            account.setAccessToken(mappingrow.getField("screen_name").getString());
            account.setRefreshToken(mappingrow.getField("access_token").getString());
            account.setExpiresIn(mappingrow.getField("access_token_expire").getLong());
            account.setOpenId(mappingrow.getField("refresh_token").getString());
            account.setLoginTime(mappingrow.getField("refresh_token_expire").getLong());
            account.setLastSyncTime(mappingrow.getField("token_update_time").getLong());
            account.setTimestamp(mappingrow.getField("timestamp").getDate());
            return account;
        }

        @Override
        public void write(Object obj, MappingRow mappingrow) {
            OAuthAccount oauthaccount = (OAuthAccount) obj;
            // The stored id is the full key id, unlike the short id the passenger server calls
            // use.
            mappingrow.put("id", FieldValue.ofString(oauthaccount.getKey().getId()));
            mappingrow.put("open_id", FieldValue.ofString(oauthaccount.getNickname()));
            mappingrow.put("open_key", FieldValue.ofString(oauthaccount.getAvatarUrl()));
            mappingrow.put("screen_name", FieldValue.ofString(oauthaccount.getAccessToken()));
            mappingrow.put("access_token", FieldValue.ofString(oauthaccount.getRefreshToken()));
            mappingrow.put("access_token_expire", FieldValue.ofLong(oauthaccount.getExpiresIn()));
            mappingrow.put("refresh_token", FieldValue.ofString(oauthaccount.getOpenId()));
            mappingrow.put("refresh_token_expire", FieldValue.ofLong(oauthaccount.getLoginTime()));
            mappingrow.put("token_update_time", FieldValue.ofLong(oauthaccount.getLastSyncTime()));
            mappingrow.put("timestamp", FieldValue.ofDate(oauthaccount.getTimestamp()));
            mappingrow.put("type", FieldValue.ofInt(oauthaccount.getType()));
        }

        @Override
        public MapperDescriptor describe() {
            // Lists all eleven columns used by read and write.
            return MapperDescriptor.of(OAuthAccount.class, new FieldSpec[]{
                    FieldSpec.ID, FieldSpec.of(FieldType.STRING, "open_id"), FieldSpec.of(FieldType.STRING, "open_key"), FieldSpec.of(FieldType.STRING, "screen_name"), FieldSpec.of(FieldType.STRING, "access_token"), FieldSpec.of(FieldType.LONG, "access_token_expire"), FieldSpec.of(FieldType.STRING, "refresh_token"), FieldSpec.of(FieldType.LONG, "refresh_token_expire"), FieldSpec.of(FieldType.LONG, "token_update_time"), FieldSpec.of(FieldType.INT, "type"), FieldSpec.of(FieldType.DATE, "timestamp")
            });
        }

    }

    /**
     * Columns are paired with properties as operation to title, route_group to description,
     * rewards to images, reward_time to time and refrence to note.
     */
    final class RewardLogMapper
            implements EntityMapper {

        @Override
        public Object read(MappingRow mappingrow) {
            String id = mappingrow.getField("id").getString();
            String operation = mappingrow.getField("operation").getString();
            String routeGroup = mappingrow.getField("route_group").getString();
            // The images are kept in one string-array column, which describe declares as
            // STRING_ARRAY.
            String images[] = mappingrow.getField("rewards").getStringArray();
            Date rewardTime = mappingrow.getField("reward_time").getDate();
            RewardLog rewardlog = new RewardLog(store, id);
            rewardlog.setTitle(operation);
            rewardlog.setDescription(routeGroup);
            rewardlog.setImages(images);
            rewardlog.setTime(rewardTime);
            rewardlog.setNote(mappingrow.getField("refrence").getString());
            rewardlog.setType(mappingrow.getField("type").getInt());
            return rewardlog;
        }

        @Override
        public void write(Object obj, MappingRow mappingrow) {
            RewardLog rewardlog = (RewardLog) obj;
            // Uses the full key id; rows flushed in getTicketsPage are written through here.
            mappingrow.put("id", FieldValue.ofString(rewardlog.getKey().getId()));
            mappingrow.put("operation", FieldValue.ofString(rewardlog.getTitle()));
            mappingrow.put("route_group", FieldValue.ofString(rewardlog.getDescription()));
            mappingrow.put("rewards", FieldValue.ofArray(rewardlog.getImages(), FieldType.STRING_ARRAY));
            mappingrow.put("reward_time", FieldValue.ofDate(rewardlog.getTime()));
            mappingrow.put("refrence", FieldValue.ofString(rewardlog.getNote()));
            mappingrow.put("type", FieldValue.ofInt(rewardlog.getType()));
        }

        @Override
        public MapperDescriptor describe() {
            return MapperDescriptor.of(RewardLog.class, new FieldSpec[]{
                    FieldSpec.ID, FieldSpec.of(FieldType.STRING, "operation"), FieldSpec.of(FieldType.STRING, "route_group"), FieldSpec.of(FieldType.STRING_ARRAY, "rewards"), FieldSpec.of(FieldType.DATE, "reward_time"), FieldSpec.of(FieldType.STRING, "refrence"), FieldSpec.of(FieldType.INT, "type")
            });
        }

    }

    /**
     * Pairs User properties with columns whose names differ, such as phone with token_login_name,
     * idNumber with icon, level with att_count, role with token_login, points with p_timestamp and
     * token with session_id.
     */
    final class UserMapper
            implements EntityMapper {

        @Override
        public Object read(MappingRow mappingrow) {
            String id;
            User user;

            // The stored id is turned back into a full User key, matching what getCurrentUser
            // looks up.
            id = ChatSession.toId(mappingrow.getField("id").getString(), User.class);
            user = new User(store, id);
            user.setInfo(mappingrow.getField("info").getString());
            user.setUserId(mappingrow.getField("login_name").getString());
            user.setPhone(mappingrow.getField("token_login_name").getString());
            user.setNickname(mappingrow.getField("nick_name").getString());
            user.setPassword(mappingrow.getField("psw").getString());
            user.setDate(mappingrow.getField("login_date").getDate());
            // An empty account or the literal text null, which a null account may be stored as, is
            // skipped, so the User keeps its own default account.
            if (StringUtil.isEmpty(mappingrow.getField("account").getString()) || "null".equals(mappingrow.getField("account").getString())) {
                ;
            } else {
                user.setAccount(mappingrow.getField("account").getString());
            }

            user.setLevel(mappingrow.getField("att_count").getInt());
            user.setIdNumber(mappingrow.getField("icon").getString());
            user.setPhotoTime(mappingrow.getField("img_update").getDate());
            user.setRole(mappingrow.getField("token_login").getInt());
            user.setName(mappingrow.getField("name").getString());
            user.setPoints(mappingrow.getField("p_timestamp").getLong());
            user.setToken(mappingrow.getField("session_id").getString());
            return user;
        }

        @Override
        public void write(Object obj, MappingRow mappingrow) {
            User user = (User) obj;
            // The full key id is stored, which read turns back with ChatSession.toId.
            mappingrow.put("id", FieldValue.ofString(user.getKey().getId()));
            mappingrow.put("login_name", FieldValue.ofString(user.getUserId()));
            mappingrow.put("token_login_name", FieldValue.ofString(user.getPhone()));
            mappingrow.put("info", FieldValue.ofString(user.getInfo()));
            mappingrow.put("nick_name", FieldValue.ofString(user.getNickname()));
            mappingrow.put("psw", FieldValue.ofString(user.getPassword()));
            mappingrow.put("login_date", FieldValue.ofDate(user.getDate()));
            mappingrow.put("account", FieldValue.ofString(user.getAccount()));
            mappingrow.put("att_count", FieldValue.ofInt(user.getLevel()));
            mappingrow.put("icon", FieldValue.ofString(user.getIdNumber()));
            mappingrow.put("img_update", FieldValue.ofDate(user.getPhotoTime()));
            mappingrow.put("token_login", FieldValue.ofInt(user.getRole()));
            mappingrow.put("name", FieldValue.ofString(user.getName()));
            mappingrow.put("p_timestamp", FieldValue.ofLong(user.getPoints()));
            mappingrow.put("session_id", FieldValue.ofString(user.getToken()));

        }

        @Override
        public MapperDescriptor describe() {
            // Declares the id plus the fourteen other columns that read and write use.
            return MapperDescriptor.of(User.class, new FieldSpec[]{
                    FieldSpec.ID, FieldSpec.of(FieldType.STRING, "login_name"), FieldSpec.of(FieldType.STRING, "token_login_name"),
                    FieldSpec.of(FieldType.STRING, "info"), FieldSpec.of(FieldType.STRING, "name"), FieldSpec.of(FieldType.STRING, "nick_name"),
                    FieldSpec.of(FieldType.STRING, "account"), FieldSpec.of(FieldType.DATE, "login_date"), FieldSpec.of(FieldType.STRING, "psw"),
                    FieldSpec.of(FieldType.STRING, "icon"), FieldSpec.of(FieldType.STRING, "img_update"), FieldSpec.of(FieldType.INT, "token_login"),
                    FieldSpec.of(FieldType.INT, "att_count"), FieldSpec.of(FieldType.STRING, "session_id"), FieldSpec.of(FieldType.LONG, "p_timestamp")
            });
        }

    }

    /**
     * Pairs passenger properties as address with mobile and phone with owner, the same layout as
     * the contact mapper plus id_card.
     */
    final class UsualPassengerMapper
            implements EntityMapper {

        @Override
        public Object read(MappingRow mappingrow) {
            // The stored id becomes a full passenger key, which deleteUsualPassenger later uses to
            // delete the local row.
            String id = ChatSession.toId(
                    mappingrow.getField("id").getString(),
                    UsualPassenger.class);
            UsualPassenger usualpassenger = new UsualPassenger(
                    store, id);
            usualpassenger.setIdCard(mappingrow.getField("id_card").getString());
            usualpassenger.setAddress(mappingrow.getField("mobile").getString());
            usualpassenger.setName(mappingrow.getField("name").getString());
            usualpassenger.setPhone(mappingrow.getField("owner").getString());
            usualpassenger.setTimestamp(mappingrow.getField("timestamp").getDate());
            return usualpassenger;
        }

        @Override
        public void write(Object obj, MappingRow mappingrow) {
            UsualPassenger usualpassenger = (UsualPassenger) obj;
            // Rows flushed in getOrderList after a server fetch are written through here.
            mappingrow.put("id", FieldValue.ofString(usualpassenger.getKey().getId()));
            mappingrow.put("id_card", FieldValue.ofString(usualpassenger.getIdCard()));
            mappingrow.put("mobile", FieldValue.ofString(usualpassenger.getAddress()));
            mappingrow.put("name", FieldValue.ofString(usualpassenger.getName()));
            mappingrow.put("owner", FieldValue.ofString(usualpassenger.getPhone()));
            mappingrow.put("timestamp", FieldValue.ofDate(usualpassenger.getTimestamp()));
        }

        @Override
        public MapperDescriptor describe() {
            // Declares the id plus the five columns used in read and write.
            return MapperDescriptor.of(UsualPassenger.class, new FieldSpec[]{
                    FieldSpec.ID, FieldSpec.of(FieldType.STRING, "id_card"), FieldSpec.of(FieldType.STRING, "mobile"), FieldSpec.of(FieldType.STRING, "name"), FieldSpec.of(FieldType.DATE, "timestamp"), FieldSpec.of(FieldType.STRING, "owner")
            });
        }

    }

    /**
     * Shared by the repository, its store and every mapper for table lookups, registry access,
     * remote calls and app storage.
     */
    AppCore context;
    /**
     * Passed to every entity these classes create, so they all persist through the same service.
     */
    UserStore store;
}
