/*
 * Implements the user service on top of a DataSource that supplies both a remote invoker and local
 * SQLite-backed persisters. Remote operations are called by name through the invoker; most return
 * null when the call fails and an empty list when it succeeds with no result, so callers can tell
 * the two apart. Several remote results are flushed into local storage, so that later local reads
 * of passengers, orders and reward logs can answer without the network. The inner UserDiImpl owns
 * the persisters and most operations, and the nested mappers convert entities to and from column
 * maps, with metadata listing each stored column. User and Coupon mappings exist from
 * construction, but the passenger, address-friend, OAuth and reward-log persisters exist only
 * after updateRegisterPersister has run.
 */
package com.norsato.chezhang.user.impl;

import android.graphics.Bitmap;

import com.norsato.chezhang.DataSource;
import com.norsato.chezhang.sns.RouteGroup;
import com.norsato.chezhang.system.SystemService;
import com.norsato.chezhang.ticket.BookOrder;
import com.norsato.chezhang.ticket.Coach;
import com.norsato.chezhang.ticket.Order;
import com.norsato.chezhang.user.AddressFriend;
import com.norsato.chezhang.user.Coupon;
import com.norsato.chezhang.user.OAuthAccount;
import com.norsato.chezhang.user.RewardLog;
import com.norsato.chezhang.user.User;
import com.norsato.chezhang.user.UserService;
import com.norsato.chezhang.user.UsualPassenger;
import com.norsato.chezhang.user.di.UserDi;
import com.norsato.mobile.persistence.SqliteResultPage;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.util.Misc;
import com.norsato.util.DateHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Outer methods mostly delegate to m_UserDi or make a single remote call; all state lives in the
 * DataSource and the persisters it hands out.
 */
public class UserServiceImpl implements UserService {

   DataSource m_DataSource;
   /**
    * Created in the constructor and passed to every entity built by the mappers, so loaded
    * entities share this one instance.
    */
   UserDiImpl m_UserDi;
   SystemService m_SystemService;

   /**
    * m_DataSource must be assigned before UserDiImpl is built, because the UserDiImpl constructor
    * immediately asks it for a persister and the MapperSet.
    */
   public UserServiceImpl(DataSource ds) {
      m_DataSource = ds;
      m_UserDi = new UserDiImpl();
   }

   /**
    * Looks the system user up by a fixed UniteId built from a constant key and the User class
    * name. If none is stored yet, one is created with that id, a fixed login name and
    * User.SYSTEM_PASSCODE, then flushed, so later calls find it through the same lookup instead of
    * creating it again.
    */
   @Override
   public User getSystemUser() {
      UniteId uid = UniteId.valueOf("android_chief", User.class.getSimpleName(), null);
      User user = m_DataSource.getPersister(User.class).get(uid);
      if (user == null) {
         user = new User(m_UserDi, uid.getId());
         user.setLoginName("$android_chief@mail.example");
         user.setPassword(User.SYSTEM_PASSCODE);
         user.flush();
      }
      return user;
   }
   
   /**
    * Creates and registers the passenger, address-friend, OAuth and reward-log persisters. It
    * returns false unconditionally, so the return value says nothing about whether registration
    * worked.
    */
   @Override
   public boolean updateRegisterPersister(){
	  m_UserDi.registerPersister();
	  return false;
   }

	/**
	 * Calls the same remote operation as favorRouteGroups, but without Parameter.UNNOTIFY.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<RouteGroup> favorRoutes(String id){
		Response res = m_DataSource.getInvoker().invoke("favorRoutes", 
				Parameter.valueOf("id", id));
		// A failed call yields null, while a successful call with no payload yields an empty list.
		if(!res.isSuccess()){
			return null;
		}
		List<RouteGroup> list = (List<RouteGroup>)res.getResult();
		if(res.getResult()==null){
			list = Collections.emptyList();
		}
		return list;
	}
   
   /**
    * Returns the User carried by the response, or null when the call fails.
    */
   @Override
   public User loadUserMsg(String userid) {
      Response res = m_DataSource.getInvoker().invoke("loadUserMsg", Parameter.valueOf("id", userid));
      return res.isSuccess() ? (User) res.getResult() : null;
   }

   /**
    * Neither the phone number nor the login name is sent directly. Both are folded into one token:
    * an MD5 of the phone, with the login name appended, hashed again with MD5. The server has to
    * derive the same token from its own copy of the two values.
    */
   @Override
   public User paswordSetting(String loginName, String cellPhone, String password,
         String nickName) {
      String mark = Misc.md5Hash(Misc.md5Hash(cellPhone) + loginName);
      Response res = m_DataSource.getInvoker().invoke("passwordSetting",
            Parameter.valueOf("token", mark),
            Parameter.valueOf("psw", password),
            Parameter.valueOf("nick_name", nickName));

      return res.isSuccess() ? (User) res.getResult() : null;
   }

   /**
    * Holds the persisters and carries out the data work behind UserService. Entities receive this
    * object through the mappers and call back into it.
    */
   class UserDiImpl implements UserDi {

      /**
       * Set in the constructor and never reassigned. The other persisters stay null until
       * registerPersister runs.
       */
      final Persister<User> psUser;
      protected Persister<UsualPassenger> psUPassenger;
      private Persister<AddressFriend> psAddressFriend;
      protected Persister<OAuthAccount> psOAuthAccount;
      protected Persister<RewardLog> psRewardLog;

      UserDiImpl() {
         // The User persister is created before getMapper(User.class) is read back from the
         // MapperSet.
         psUser = m_DataSource.createPersister(User.class, new MapperUser());
         MapperSet ms = m_DataSource.getPersisters().getMappedSet();

         // Registers the User mapper a second time under the name "User", so the MapperSet can
         // also find it by that string.
         ms.register(ms.getMapper(User.class), "User");
         
         // Coupon has no persister. Its mapper is registered by class first, and the
         // getMapper(Coupon.class) on the next line reads back that registration, so the two calls
         // must stay in this order.
         ms.regsiter(new MapperCoupon(),Coupon.class);
         ms.register(ms.getMapper(Coupon.class), "Coupon");
      }
      
      /**
       * This is the only place psAddressFriend is assigned, so createAddressFriend depends on this
       * having run. Only the passenger and reward-log mappers also get a name alias.
       */
      public void registerPersister(){
         psUPassenger = m_DataSource.createPersister(UsualPassenger.class, new MapperUsualPassenger());
         psAddressFriend = m_DataSource.createPersister(AddressFriend.class, new MapperAddressFriend());
         psOAuthAccount = m_DataSource.createPersister(OAuthAccount.class, new MapperOAuthAccount());
         psRewardLog = m_DataSource.createPersister(RewardLog.class, new MapperRewardLog());

         // The aliasing uses getMapper on classes whose persisters were created just above.
         MapperSet ms = m_DataSource.getPersisters().getMappedSet();
         ms.register(ms.getMapper(UsualPassenger.class), "Passenger");
         ms.register(ms.getMapper(RewardLog.class), "RewardLog");
      }

      /**
       * Goes straight to the DataSource, so it returns whatever persister is registered there,
       * including ones not held in this object's fields.
       */
      @Override
      public <E extends Persistent> Persister<E> getPersister(Class<E> clz) {
         return m_DataSource.getPersister(clz);
      }

      /**
       * Returns true only when the call succeeds and the server returns a non-null User. A
       * successful call with an empty payload counts as a failure.
       */
      @Override
      public boolean modifyInfo(String nickName, String introduction) {

         Response res = m_DataSource.getInvoker().invoke("modifyInfo",
               Parameter.valueOf("name", nickName),
               Parameter.valueOf("info", introduction));
         if (res.isSuccess()) {
            User user = (User) res.getResult();
            return user == null ? false : true;
         }
         return false;
      }

      /**
       * Sends the raw image bytes and reports only whether the call succeeded. The response
       * payload is ignored.
       */
      @Override
      public boolean modifyIcon(byte[] bs) {
         Response res = m_DataSource.getInvoker().invoke("upLoadUserIcon",
               Parameter.valueOf("image", bs));
         return res.isSuccess() ? true : false;
      }

      /**
       * Returns null on failure and an empty list when the call succeeds with no payload.
       */
      @SuppressWarnings("unchecked")
      @Override
      public List<Coupon> getCoupons() {
         List<Coupon> list = null;
         Response res = m_DataSource.getInvoker().invoke("getCoupons");
         if (res.isSuccess()) {
            list = (List<Coupon>) res.getResult();
            if (list == null) {
               list = Collections.emptyList();
            }
         }
         return list;
      }

      /**
       * The passenger is identified to the server by the remote part of its persistence id. The
       * result is the server's copy, or null on failure, and nothing is written locally here.
       */
      @Override
      public UsualPassenger modifyPassenger(UsualPassenger passenger) {
         Response res = m_DataSource.getInvoker().invoke("modifyPassenger",
               Parameter.valueOf("id", passenger.getPersistenceId().getRemoteId()),
               Parameter.valueOf("name", passenger.getName()),
               Parameter.valueOf("mobile", passenger.getMobile()),
               Parameter.valueOf("idCard", passenger.getIdCard())
               );
         return res.isSuccess() ? (UsualPassenger) res.getResult() : null;
      }

      /**
       * Nothing is stored locally here. The returned passenger, or null on failure, carries the
       * server's data.
       */
      @Override
      public UsualPassenger createPassenger(String name, String idcard,
            String mobile) {
         Response res = m_DataSource.getInvoker().invoke("createPassenger",
               Parameter.valueOf("name", name),
               Parameter.valueOf("mobile", mobile),
               Parameter.valueOf("idCard", idcard)
               );
         return res.isSuccess() ? (UsualPassenger) res.getResult() : null;
      }

      /**
       * Reads the local cache first and goes to the server only when the cache is empty. A failed
       * remote call returns null, while a successful empty result returns an empty list.
       */
      @SuppressWarnings({ "unchecked" })
      @Override
      public List<UsualPassenger> getUsualPassengers(String loadRid) {
         // getLocalPassegers does not use loadRid in its query, so the cache check covers every
         // stored passenger.
         List<UsualPassenger> list =  getLocalPassegers(loadRid);
         if(null!=list&&list.size()>0){
        	 return list;
         }else{
          Response res = m_DataSource.getInvoker()
        		  .invoke("getPassengers");
          if (res.isSuccess()) {
             list = (List<UsualPassenger>) res.getResult();
             if(list == null){
                list = Collections.emptyList();
             }
             
             // Each fetched passenger is stamped and flushed so the next call is served from the
             // cache, in the newest-timestamp-first order that getLocalPassegers uses.
             for(UsualPassenger up : list){
                if(up != null){
                   up.markTimestamp();
                   up.flush();
                }
             }
          }else{
             return null;
          }
          return list;
         }
      }

      /**
       * Returns an empty list, not null, when no UsualPassenger persister is registered.
       */
      @SuppressWarnings("unchecked")
      @Override
      public List<UsualPassenger> getLocalPassegers(String loadRid) {
         Persister<UsualPassenger> ups = m_DataSource.getPersister(UsualPassenger.class);
         List<UsualPassenger> list;
         if(ups == null){
            list = Collections.emptyList();
         }else{
            // The "1=1" clause matches every row, and ORDER BY timestamp DESC puts the most
            // recently stamped passenger first.
            ResultPage<UsualPassenger> rp = ups.search("1=1 " + " ORDER BY timestamp DESC ");
            list = AbstractResultPage.toList(rp, -1);
            // The rows are copied into a list before the cursor is closed, so the returned list
            // outlives the cursor.
            SqliteResultPage.closeCursor(rp);
         }
         return list;
      }

      /**
       * Merges stored Orders and BookOrders and filters them by orderQueryCode. Codes 12 and 11
       * split orders in ORDER_STATE_PAYSUCC or ORDER_STATE_SUCC by whether the departure has
       * passed. Code 6 keeps orders waiting for payment whatever their time, and any other code
       * keeps every order in those two states.
       */
      @Override
      public List<Order> getLocalOrders(int orderQueryCode) {
         Persister<Order> po = m_DataSource.getPersister(Order.class);
         List<Order> list1;
         if(po == null){
            list1 = Collections.emptyList();
         }else{
            ResultPage<Order> rp = po.search("1=1");
            List<Order> list = new ArrayList<Order>();
            if(rp.getCount() > 0){
               list.addAll(AbstractResultPage.toList(rp, -1));
            }
            SqliteResultPage.closeCursor(rp);
            
            // Sized from the Order count only, so this is just the starting capacity. BookOrders
            // are added to list afterwards.
            list1 = new ArrayList<Order>(list.size());
            ResultPage<BookOrder> rpBook = m_DataSource.getPersister(BookOrder.class).search("1=1");
            
            if(rpBook.getCount() > 0){
               list.addAll(AbstractResultPage.toList(rpBook, -1));
            }
            
            SqliteResultPage.closeCursor(rpBook);
            
            // One "now" is taken for the whole loop, so every order is compared against the same
            // moment.
            Date curr = new Date();
            for(Order od : list){
               if(od != null){
                  Date depart;
                  // A BookOrder supplies its own departure time. Other orders take the return
                  // coach when there is one, otherwise the outbound coach, and are skipped when
                  // they have neither.
                  if(od instanceof BookOrder){
                     depart = ((BookOrder) od).getDepartTime();
                     
                  }else{
                     Coach c = od.getBackCoach() != null ? od.getBackCoach() : od.getGoCoach();
                     if(c == null){
                        continue;
                     }
                     depart = c.getDepartTime();
                     String flow = c.getFlowDepart();
                     // The adjustment applies only when there is a flow departure string and the
                     // coach leaves today. For example, if characters 6 to 16 of the string read
                     // 07:00~09:30, the part after "~" gives hour 9 and minute 30, and today's
                     // departure becomes 09:30. If parsing throws, the exception is swallowed and
                     // the coach time stands.
                     if(!(Misc.isEmpty(flow)) && DateHelper.isSameDate(depart, curr)){
                         // use the end of the flow departure window as today's departure time
                         try{
                            String[] arr = flow.substring(6, 17).split("~")[1].split(":");
                            int h = Misc.toInt(arr[0]);
                            int m = Misc.toInt(arr[1]);
                            
                            Calendar cl = Calendar.getInstance();
                            cl.setTime(depart);
                            cl.set(Calendar.HOUR_OF_DAY, h);
                            cl.set(Calendar.MINUTE, m);
                            depart = cl.getTime();
                         }catch(Exception e){
                         
                         }
                     }
                  }
                  
                  // For example, an order in ORDER_STATE_SUCC whose chosen coach left yesterday
                  // passes code 12 and fails code 11.
                  if(orderQueryCode == 12){//已完成
                     if((depart.before(curr)) && (od.isState(Order.ORDER_STATE_PAYSUCC) || od.isState(Order.ORDER_STATE_SUCC))){
                        list1.add(od);
                     }                     
                  }else if(orderQueryCode == 6){//待支付
                     if(od.isWaitingPay()){
                        list1.add(od);
                     }
                  }else if(orderQueryCode == 11){//待出行
                     if ((depart.after(curr)) && (od.isState(Order.ORDER_STATE_PAYSUCC) || od.isState(Order.ORDER_STATE_SUCC))){
                        list1.add(od);
                     }
                  }else{
                     if(od.isState(Order.ORDER_STATE_PAYSUCC) || od.isState(Order.ORDER_STATE_SUCC)){
                        list1.add(od);
                     }                     
                  }
               }
            }
         
         }
         return list1;
      }

      /**
       * Asks the server for valid (1) or invalid (0) orders with UNNOTIFY, and passes each
       * non-null order to Order.orderFlush. The result is never null: a failure or an empty
       * payload gives an empty list.
       */
      @SuppressWarnings("unchecked")
      @Override
      public List<Order> updateOrders(boolean isvalid) {
         Response res = m_DataSource.getInvoker()
               .invoke("updateOrders", 
                     Parameter.valueOf("isvalid", isvalid?1:0),Parameter.UNNOTIFY);
         List<Order> validOrder = new ArrayList<Order>();
         if(res.isSuccess()){
        	 List<Order> list = (List<Order>)res.getResult();
        	 if(list!=null&&list.size()>0){
        		 for(Order od : list){
                     if(od != null){
                        Order.orderFlush(od);
                     }
                  }
        		 // The whole server list is copied, so any null entries skipped by the flush loop
        		 // still appear in the result.
        		 validOrder.addAll(list);
        	 }
         }
        	 return	 validOrder;
      }

      /**
       * The remote call uses the remote id. The local row is removed by the local id, and only
       * after the server confirms, so a failed call leaves the cache unchanged.
       */
      @Override
      public boolean removePassenger(UsualPassenger passenger) {
          Response res = m_DataSource.getInvoker().
                invoke("removePassenger", Parameter.valueOf("id", passenger.getPersistenceId().getRemoteId()));
          if(res.isSuccess()){
             m_DataSource.getPersister(UsualPassenger.class).remove(passenger.getPersistenceId().getId());
             return true;
          }
         return false;
      }

      /**
       * Counts stored orders into four slots. Slot 0 holds orders waiting for payment. Among
       * orders in PAYSUCC or SUCC that have an outbound coach, slot 2 counts them all, slot 1
       * counts those with a departure still ahead, and slot 3 counts the rest. Paid orders with no
       * outbound coach are not counted.
       */
      @Override
      public int[] loadOrderTips() {
         int[] tips = new int[4];
         Persister<Order> orderps = m_DataSource.getPersister(Order.class);
         List<Order> list;
         if(orderps != null){
            ResultPage<Order> rp = orderps.search("1=1");
            list = AbstractResultPage.toList(rp, -1);
            SqliteResultPage.closeCursor(rp);
            // With no stored rows the result stays {0,0,0,0}. A missing persister gives the same
            // result.
            if(list.size() == 0){
              return tips;
            }else{
               for(Order od : list){
                  if(od == null){
                     continue;
                  }
                  if(od.isWaitingPay()){
                     tips[0]++;
                  }else{
                     if(od.isState(Order.ORDER_STATE_PAYSUCC) || od.isState(Order.ORDER_STATE_SUCC)){
                        Date curr = new Date(); 
                        // The outbound coach sets the departure here, unlike getLocalOrders, which
                        // prefers the return coach.
                        Coach c = od.getGoCoach();
                        if(c != null){
                           Date depart = c.getDepartTime();
                           
                           String flow = c.getFlowDepart();
                           // Same-day flow adjustment as in getLocalOrders. A parse failure keeps
                           // the coach time.
                           if(!(Misc.isEmpty(flow)) && DateHelper.isSameDate(depart, curr)){
                              try{
                                 String[] arr = flow.substring(6, 17).split("~")[1].split(":");
                                 int h = Misc.toInt(arr[0]);
                                 int m = Misc.toInt(arr[1]);
                                 
                                 Calendar cl = Calendar.getInstance();
                                 cl.setTime(depart);
                                 cl.set(Calendar.HOUR_OF_DAY, h);
                                 cl.set(Calendar.MINUTE, m);
                                 depart = cl.getTime();
                              }catch(Exception e){
                              
                              }
                           }
                           
                           // An order whose outbound trip has passed still counts as upcoming if
                           // its return coach departs later. Example: one unpaid order, one paid
                           // order leaving tomorrow, and one paid order that left yesterday with
                           // no return give {1,1,2,1}.
                           if(depart.after(curr)){
                              tips[1]++;
                           }else{
                              if(od.getBackCoach() != null && od.getBackCoach().getDepartTime().after(curr)){
                                 tips[1]++;
                              }else{
                                 tips[3]++;
                              }
                           }   
                           tips[2]++;
                        }
                        
                     }
                     
                  }
               }
            }
         }
         return tips;
      }

      /**
       * The server answers with one string of "|"-separated numbers, read into three slots that
       * default to 0. For example, "12.5|3|0.8" gives {12.5, 3.0, 0.8}, while a single "7" leaves
       * all three at 0 because fewer than two fields are present.
       */
      @Override
      public double[] getValidVoucher() {
         double[] accounts = new double[]{0,0,0};
         Response res = m_DataSource.getInvoker().invoke("getValidVoucher");
         if(res.isSuccess()){
            String stringAccounts = (String)res.getResult();
            if(!Misc.isEmpty(stringAccounts)){
               // The "|" is escaped because split takes a regular expression.
               String[] acc = stringAccounts.split("\\|");
               if(acc.length >=2){
                  accounts[0]=Misc.toDouble(acc[0], 0.0);
                  accounts[1]=Misc.toDouble(acc[1], 0.0);
               }
               if(acc.length >=3){
            	   accounts[2]=Misc.toDouble(acc[2],0.0);
               }
            }
         }
        
         return accounts;
      }
      
      /**
       * Returns null on failure and an empty list when the call succeeds with no payload.
       */
      @SuppressWarnings("unchecked")
      @Override
      public List<Coupon> getValidCoupons(){
         List<Coupon>  cps;
         Response res = m_DataSource.getInvoker().invoke("getValidCoupons");
         if(res.isSuccess()){
           cps =  (List<Coupon>)res.getResult();
           
           if(res.getResult()==null){
        	   cps = Collections.emptyList();
           }
         }else{
           return null;
         }
         return cps;
      } 

      /**
       * Downloads the icon to a file named iconName and then loads that same name through the
       * image factory, so the load sees whatever the download wrote.
       */
      @Override
      public Bitmap loadIconImage(String accesstoken, String iconName,
            Date imgModify, boolean updateFile) {
        m_DataSource.getInvoker().downloadToFile(accesstoken, iconName, imgModify, updateFile);
        return m_DataSource.getImageFactory().load(iconName);
      }

      /**
       * The thumbnail is stored under "thumbnail" followed by the icon name, for example "a.png"
       * becomes "thumbnaila.png", so it never overwrites the full-size file.
       */
      @Override
      public Bitmap loadThumbNailIconImage(String accesstoken, String iconName, Date imgModify,
            boolean updateFile) {
         String saveName = "thumbnail"+iconName;
         m_DataSource.getInvoker().downloadThumbToFile(accesstoken, iconName,saveName,imgModify, updateFile);
         return m_DataSource.getImageFactory().load(saveName);
      }
      
      /**
       * Writes the same bytes under both the plain name and the thumbnail name, so both load
       * methods can find them. An IOException is printed and not rethrown, and if the first write
       * fails the thumbnail is not written.
       */
      @Override
     public void saveIconImage(String iconName, byte[] b) {
        try {
           m_DataSource.getImageFactory().saveWithByte(iconName, b);
           String saveName = "thumbnail"+iconName;
           m_DataSource.getImageFactory().saveWithByte(saveName, b);
        } catch (IOException e) {
           e.printStackTrace();
        }
      }

      /**
       * Same remote operation as the outer favorRoutes, but sent with Parameter.UNNOTIFY. It
       * returns null on failure and an empty list when the payload is empty.
       */
      @SuppressWarnings("unchecked")
      @Override
      public List<RouteGroup> favorRouteGroups(String stop) {
         List<RouteGroup> list;
         Response res = m_DataSource.getInvoker().invoke("favorRoutes", 
               Parameter.valueOf("id", stop),Parameter.UNNOTIFY);
         if(res.isSuccess()){
            list = (List<RouteGroup>)res.getResult();
            
            if(res.getResult()==null){
            	list = Collections.emptyList();
            }
            
         }else{
            return null;
         }
         return list;
      }
 
      /**
       * Returns null on failure and an empty list when the call succeeds with no payload.
       */
      @SuppressWarnings("unchecked")
      @Override
      public List<RewardLog> loadRewardLogs(int page) {
         List<RewardLog> list;
         Response res = m_DataSource.getInvoker().invoke("loadRewardLogs", 
               Parameter.valueOf("page", page));
         if(res.isSuccess()){
             list = (List<RewardLog>)res.getResult();
             
             if(res.getResult()==null){
            	 list = Collections.emptyList();
             }
            // Only page 1 is stamped and flushed locally, so the local log cache holds the first
            // page. The loop does not skip null entries.
            if(1 == page){
               for(RewardLog rl : list){
                  rl.markTimestamp();
                  rl.flush();
               }
            }
         }else{
            return null;
         }
         
         return list;     
      }

      /**
       * loadRid does not affect the query. Null rows are dropped, and an empty result, or a
       * missing persister, gives an empty list.
       */
      @Override
      public List<AddressFriend> getLocalAddressFriends(String loadRid) {
         Persister<AddressFriend> aps = m_DataSource.getPersister(AddressFriend.class);
         List<AddressFriend> list;
         List<AddressFriend> newlist;
         if(aps == null){
            newlist = Collections.emptyList();
         }else{
            ResultPage<AddressFriend> rp = aps.search("1=1 " + " ORDER BY timestamp DESC ");
            list = AbstractResultPage.toList(rp, -1);
            SqliteResultPage.closeCursor(rp);
            newlist = new ArrayList<AddressFriend>();
            if(list == null || list.isEmpty()){
               newlist = Collections.emptyList();
            }else{
              for(AddressFriend af : list){
                 if(af != null){
                    newlist.add(af);
                 }
              }
            }
         }
         return newlist;
      }

      /**
       * Takes a fresh id from psAddressFriend. That field is null until registerPersister has run,
       * so updateRegisterPersister must be called first.
       */
      @Override
      public AddressFriend createAddressFriend() {
         return new AddressFriend(m_UserDi, m_UserDi.psAddressFriend.getNewId().getId());
      }

      /**
       * Returns -1 when the call fails. Otherwise it returns the Integer in the response.
       */
      @Override
      public int getValidCouponCount() {
         Response res = m_DataSource.getInvoker()
               .invoke("getValidCouponCount");
         int validCounts = -1;
         if(res.isSuccess()){
            validCounts = (Integer)res.getResult();        
         }
         return validCounts;
      }

      /**
       * Returns stored Orders whose isValid() equals validOnly, newest create_time first. When
       * none match, it falls back to updateOrders, which also flushes what it fetches. When
       * validOnly is true, every stored BookOrder is appended after them, unfiltered and unsorted.
       */
      @Override
      public List<Order> listOrders(boolean validOnly) {
         Persister<Order> ps = m_DataSource.getPersister(Order.class);
         List<Order> result = new ArrayList<Order>();
         List<Order> list;
         if (ps != null) {
            ResultPage<Order> rp = ps
                  .search("1=1 ORDER BY create_time DESC");
            list = AbstractResultPage.toList(rp, Integer.MAX_VALUE);
            SqliteResultPage.closeCursor(rp);
            for (Order order : list) {
               // Null rows and orders of the other validity are skipped.
               if (order == null || order.isValid() != validOnly) {
                  continue;
               }
               result.add(order);
            }
            // The remote fallback runs only when the Order persister exists. With no persister,
            // result stays empty apart from BookOrders.
            if (0 == result.size()) {
               list = updateOrders(validOnly);
               if (list != null) {
                  result.addAll(list);
               }
            }
         }
         
         if(validOnly){
            Persister<BookOrder> pb = m_DataSource.getPersister(BookOrder.class);
            if(pb != null){
               ResultPage<BookOrder> rpBook = pb.search("1=1");
               if(rpBook.getCount() > 0 && validOnly){
                  result.addAll(AbstractResultPage.toList(rpBook, -1));
               }
               SqliteResultPage.closeCursor(rpBook);
            }
         }
         return result;
      }

      /**
       * Reads the locally cached reward logs, newest reward_time first. It returns an empty list
       * when the persister is missing or the search returns null.
       */
      @Override
      public List<RewardLog> loaclRewardLogs() {
         Persister<RewardLog> rup = m_DataSource.getPersister(RewardLog.class);
         List<RewardLog> list;
         if(rup==null){
           list = Collections.emptyList();
         }else{
            ResultPage<RewardLog> rp = rup.search("1=1 ORDER BY reward_time DESC");
            if(rp != null){
               list = AbstractResultPage.toList(rp, 15);
               SqliteResultPage.closeCursor(rp);
            }else{
               list = Collections.emptyList();  
            }
         }
         return list;
      }

      /**
       * Returns the first Order, in ORDER_DEPARTIME sort order, that is in PAYSUCC or SUCC and
       * whose coach departs after now. BookOrders and orders with no coach are skipped, and there
       * is no same-day flow adjustment here. It returns null when nothing qualifies.
       */
      @Override
      public Order getRecentlyWaitGetOnOrder() {
         Persister<Order> po = m_DataSource.getPersister(Order.class);
         if(po != null){
            ResultPage<Order> rp = po.search("1=1");
            List<Order> list = new ArrayList<Order>();
            if(rp.getCount() > 0){
               list.addAll(AbstractResultPage.toList(rp, Integer.MAX_VALUE));
            }
            SqliteResultPage.closeCursor(rp);
            Date curr = new Date();
            Collections.sort(list, Order.ORDER_DEPARTIME);
            for(Order od : list){
               if(od == null  || (od instanceof BookOrder)){
                  continue;
               }
               
               // The return coach is preferred when present, matching getLocalOrders.
               Coach c = od.getBackCoach() != null ? od.getBackCoach() : od.getGoCoach();
               if(c == null){
                  continue;
               }
               
               Date depart = c.getDepartTime();
               
               if(depart.after(curr) && (od.isState(Order.ORDER_STATE_PAYSUCC) || od.isState(Order.ORDER_STATE_SUCC))) {
                  return od;
               }
            }
         }
         return null;
      }
   }

   /**
    * Column names here must match between fromMapped, toMapped and getMetadata. A name added to
    * one but not the others is lost on a round trip.
    */
   class MapperUser implements Mapper<User> {

      @Override
      public User fromMapped(Mapped mapped) {
         // The stored id is converted to the User type with its remote part kept, so the entity
         // gets an id typed for User.
         String id = UniteId.changeTypeKeepRemote(mapped.get("id").getString(),
               User.class);
         User user = new User(m_UserDi, id);
         user.setInfo(mapped.get("info").getString());
         user.setLoginName(mapped.get("login_name").getString());
         user.setTokenLoginName(mapped.get("token_login_name").getString());
         user.setNickName(mapped.get("nick_name").getString());
         user.setPassword(mapped.get("psw").getString());
         user.setDate(mapped.get("login_date").getDate());
         user.setAccount(mapped.get("account").getString());
         user.setAttCount(mapped.get("att_count").getInt());
         user.setIconId(mapped.get("icon").getString());
         user.setImgModify(mapped.get("img_update").getDate());
         user.setTokenLogin(mapped.get("token_login").getInt());
         user.setName(mapped.get("name").getString());
         user.setPollTimestamp(mapped.get("p_timestamp").getLong());
         user.setSessionId(mapped.get("session_id").getString());
         
         return user;
      }

      /**
       * Writes the full local persistence id, which fromMapped later converts back with
       * changeTypeKeepRemote.
       */
      @Override
      public void toMapped(User object, Mapped mapped) {
         mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
         mapped.put("login_name", Variant.valueOf(object.getLoginName()));
         mapped.put("token_login_name", Variant.valueOf(object.getTokenLoginName()));
         mapped.put("info", Variant.valueOf(object.getInfo()));
         mapped.put("nick_name", Variant.valueOf(object.getNickName()));
         mapped.put("psw", Variant.valueOf(object.getPassword()));
         mapped.put("login_date", Variant.valueOf(object.getDate()));
         mapped.put("account", Variant.valueOf(object.getAccount()));
         mapped.put("att_count", Variant.valueOf(object.getAttCount()));
         mapped.put("icon", Variant.valueOf(object.getIconId()));
         mapped.put("img_update", Variant.valueOf(object.getImgModify()));
         mapped.put("token_login", Variant.valueOf(object.getTokenLogin()));
         mapped.put("name", Variant.valueOf(object.getName()));
         mapped.put("p_timestamp", Variant.valueOf(object.getPollTimeStamp()));
         mapped.put("session_id",  Variant.valueOf(object.getSessionId()));
      }

      /**
       * Declares the id plus every column that toMapped writes.
       */
      @Override
      public Metadata getMetadata() {
         return Metadata.valueOf(User.class, Metaitem.ID_STRING, 
               Metaitem.valueOf(Metatype.STRING, "login_name"),
               Metaitem.valueOf(Metatype.STRING, "token_login_name"),
               Metaitem.valueOf(Metatype.STRING, "info"),
               Metaitem.valueOf(Metatype.STRING, "name"),
               Metaitem.valueOf(Metatype.STRING, "nick_name"),
               Metaitem.valueOf(Metatype.STRING, "account"),
               Metaitem.valueOf(Metatype.DATE, "login_date"),
               Metaitem.valueOf(Metatype.STRING, "psw"),
               Metaitem.valueOf(Metatype.STRING, "icon"),
               Metaitem.valueOf(Metatype.STRING,"img_update"),
               Metaitem.valueOf(Metatype.INT32,"token_login"),
               Metaitem.valueOf(Metatype.INT32,"att_count"),
               Metaitem.valueOf(Metatype.STRING,"session_id"),
               Metaitem.valueOf(Metatype.INT64,"p_timestamp"));
      }

   }

   /**
    * Columns must stay aligned across the three methods, as in MapperUser.
    */
   class MapperUsualPassenger implements Mapper<UsualPassenger> {

      @Override
      public UsualPassenger fromMapped(Mapped mapped) {

         // The id is retyped to UsualPassenger with its remote part kept.
         String id = UniteId.changeTypeKeepRemote(mapped.get("id").getString(), UsualPassenger.class);
         UsualPassenger pp = new UsualPassenger(m_UserDi, id);
         
         pp.setIdCard(mapped.get("id_card").getString());
         pp.setMobile(mapped.get("mobile").getString());
         pp.setName(mapped.get("name").getString());
         pp.setOwner(mapped.get("owner").getString());
         pp.setTimestamp(mapped.get("timestamp").getDate());

         return pp;
      }

      @Override
      public void toMapped(UsualPassenger object, Mapped mapped) {

         mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
         mapped.put("id_card", Variant.valueOf(object.getIdCard()));
         mapped.put("mobile", Variant.valueOf(object.getMobile()));
         mapped.put("name", Variant.valueOf(object.getName()));
         mapped.put("owner", Variant.valueOf(object.getOwner()));
         mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
      }

      @Override
      public Metadata getMetadata() {

         return Metadata.valueOf(UsualPassenger.class, Metaitem.ID_STRING, 
               Metaitem.valueOf(Metatype.STRING,"id_card"),
               Metaitem.valueOf(Metatype.STRING,"mobile"),
               Metaitem.valueOf(Metatype.STRING,"name"),
               Metaitem.valueOf(Metatype.DATE,"timestamp"),
               Metaitem.valueOf(Metatype.STRING,"owner"));
      }

   }

   
   /**
    * Coupon has no persister, and getMetadata returns null. The mapper is registered only by class
    * and by the name "Coupon" in the UserDiImpl constructor.
    */
   class MapperCoupon implements Mapper<Coupon>{

      @Override
      public Coupon fromMapped(Mapped mapped) {
         // The id is used as stored, without UniteId conversion, and the Coupon is built without
         // the UserDi.
         String id = mapped.get("id").getString();
         Date deadLine = mapped.get("dead_line").getDate();
         Date presentdate = mapped.get("present_date").getDate();
         // The "scope" column holds what the Coupon calls its instructions.
         String instructions = mapped.get("scope").getString();
         String name = mapped.get("name").getString();
         int type = mapped.get("type").getInt();
         double value = mapped.get("value").getDouble();
         Coupon cp = new Coupon(id, name, type, value, instructions, deadLine, presentdate);
         
         cp.setEffectDate(mapped.get("effect").getDate());
         cp.setStatus(mapped.get("status").getInt());
         cp.setUseDate(mapped.get("use_date").getDate());
         cp.setWayToGain(mapped.get("way_to_gain").getString());
               
         return cp;
      }

      @Override
      public void toMapped(Coupon object, Mapped mapped) {
         mapped.put("id", Variant.valueOf(object.getCouponId()));
         mapped.put("dead_line", Variant.valueOf(object.getDeadLine()));
         mapped.put("scope", Variant.valueOf(object.getInstructions()));
         mapped.put("name", Variant.valueOf(object.getName()));
         mapped.put("type", Variant.valueOf(object.getType()));
         // The value is boxed to Double before being wrapped in a Variant.
         mapped.put("value", Variant.valueOf(Double.valueOf(object.getValue())));
         mapped.put("status", Variant.valueOf(object.getStatus()));
         mapped.put("effect", Variant.valueOf(object.getEffectDate()));
         mapped.put("way_to_gain", Variant.valueOf(object.getWayToGain()));
         mapped.put("use_date", Variant.valueOf(object.getUseDate()));
         mapped.put("present_date", Variant.valueOf(object.getPresentDate()));
      }

      @Override
      public Metadata getMetadata() {
         return null;
      }
      
   }
   
   /**
    * Columns must stay aligned across the three methods. The id is retyped to AddressFriend with
    * its remote part kept.
    */
   class MapperAddressFriend implements Mapper<AddressFriend> {

      @Override
      public AddressFriend fromMapped(Mapped mapped) {
         String id = UniteId.changeTypeKeepRemote(mapped.get("id").getString(), AddressFriend.class);
         AddressFriend af = new AddressFriend(m_UserDi, id);
         
         af.setMobile(mapped.get("mobile").getString());
         af.setName(mapped.get("name").getString());
         af.setOwner(mapped.get("owner").getString());
         af.setTimestamp(mapped.get("timestamp").getDate());

         return af;
      }

      @Override
      public void toMapped(AddressFriend object, Mapped mapped) {
          
          mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
          mapped.put("mobile", Variant.valueOf(object.getMobile()));
          mapped.put("name", Variant.valueOf(object.getName()));
          mapped.put("owner", Variant.valueOf(object.getOwner()));
          mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
      }

      @Override
      public Metadata getMetadata() {

         return Metadata.valueOf(AddressFriend.class, Metaitem.ID_STRING, 
               Metaitem.valueOf(Metatype.STRING,"mobile"),
               Metaitem.valueOf(Metatype.STRING,"name"),
               Metaitem.valueOf(Metatype.DATE,"timestamp"),
               Metaitem.valueOf(Metatype.STRING,"owner"));
      }
   }
   
   /**
    * The id is used as stored, not passed through changeTypeKeepRemote as the passenger and user
    * mappers do.
    */
   class MapperRewardLog implements Mapper<RewardLog> {

      @Override
      public RewardLog fromMapped(Mapped mapped) {
         String id = mapped.get("id").getString();
         String operation = mapped.get("operation").getString();
         String routeGroup = mapped.get("route_group").getString();
         String[] rewards = mapped.get("rewards").getIdArray();
         Date rewardTime = mapped.get("reward_time").getDate();
         
         RewardLog rule = new RewardLog(m_UserDi, id);
         rule.setOperation(operation);
         rule.setRouteGroup(routeGroup);
         rule.setRewards(rewards);
         rule.setRewardTime(rewardTime);
         rule.setRefrence(mapped.get("refrence").getString());
         rule.setType(mapped.get("type").getInt());
         
         return rule;
      }

      @Override
      public void toMapped(RewardLog object, Mapped mapped) {
         mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
         mapped.put("operation", Variant.valueOf(object.getOperation()));
         mapped.put("route_group", Variant.valueOf(object.getRouteGroup()));
         // The rewards array is stored as an ARRAY_STRING column and read back in fromMapped with
         // getIdArray.
         mapped.put("rewards", Variant.valueOf(object.getRewards(), Metatype.ARRAY_STRING));
         mapped.put("reward_time",Variant.valueOf(object.getRewardTime()));
         mapped.put("refrence", Variant.valueOf(object.getRefrence()));
         mapped.put("type", Variant.valueOf(object.getType()));
      }

      @Override
      public Metadata getMetadata() {
         return Metadata.valueOf(RewardLog.class, Metaitem.ID_STRING, 
               Metaitem.valueOf(Metatype.STRING, "operation"),
               Metaitem.valueOf(Metatype.STRING, "route_group"),
               Metaitem.valueOf(Metatype.ARRAY_STRING, "rewards"),
               Metaitem.valueOf(Metatype.DATE, "reward_time"),
               Metaitem.valueOf(Metatype.STRING, "refrence"),
               Metaitem.valueOf(Metatype.INT32, "type"));
      }
   }
   
   /**
    * The type, open id and open key go through the constructor, and the token fields through
    * setters. toMapped and getMetadata both include screen_name.
    */
   class MapperOAuthAccount implements Mapper<OAuthAccount>{
      
      @Override  
      public OAuthAccount fromMapped(Mapped mapped) {
         
         OAuthAccount user = new OAuthAccount(m_UserDi,
               mapped.get("id").getString(),
               mapped.get("type").getInt(),
               mapped.get("open_id").getString(),
               mapped.get("open_key").getString());
         user.setAccessToken(mapped.get("access_token").getString());
         user.setAccessTokenExpire(mapped.get("access_token_expire").getLong());
         user.setRefreshToken(mapped.get("refresh_token").getString());
         user.setRefreshTokenExpire(mapped.get("refresh_token_expire").getLong());
         user.setTokenUpdateTime(mapped.get("token_update_time").getLong());
         user.setTimestamp(mapped.get("timestamp").getDate());
         
         return user;
      }
      
      @Override  
      public void toMapped(OAuthAccount object, Mapped mapped) {
         mapped.put("id", Variant.valueOf(object.getPersistenceId().getId()));
         mapped.put("open_id", Variant.valueOf(object.getOpenId()));
         mapped.put("open_key", Variant.valueOf(object.getOpenKey()));
         mapped.put("screen_name", Variant.valueOf(object.getScreemName()));
         mapped.put("access_token", Variant.valueOf(object.getAccessToken()));
         mapped.put("access_token_expire", Variant
               .valueOf(object.getAccessTokenExpire()));
         mapped.put("refresh_token", Variant.valueOf(object.getRefreshToken()));
         mapped.put("refresh_token_expire", Variant.valueOf(object
               .getRefreshTokenExpire()));
         mapped.put("token_update_time", Variant.valueOf(object
               .getTokenUpdateTime()));
         mapped.put("timestamp", Variant.valueOf(object.getTimestamp()));
         mapped.put("type", Variant.valueOf(object.getType()));
      }
      
      @Override  
      public Metadata getMetadata() {
         return Metadata.valueOf(OAuthAccount.class, Metaitem.ID_STRING, 
               Metaitem.valueOf(Metatype.STRING, "open_id"),
               Metaitem.valueOf(Metatype.STRING, "open_key"),
               Metaitem.valueOf(Metatype.STRING, "screen_name"),
               Metaitem.valueOf(Metatype.STRING, "access_token"),
               Metaitem.valueOf(Metatype.INT64, "access_token_expire"),
               Metaitem.valueOf(Metatype.STRING, "refresh_token"),
               Metaitem.valueOf(Metatype.INT64, "refresh_token_expire"),        
               Metaitem.valueOf(Metatype.INT64, "token_update_time"),
               Metaitem.valueOf(Metatype.INT32, "type"),
               Metaitem.valueOf(Metatype.DATE, "timestamp"));
      }
      
   }

   /**
    * Passes null for loadRid, which the inner method does not use in its query.
    */
   @Override
   public List<AddressFriend> getLocalAddressFriends() {
      return m_UserDi.getLocalAddressFriends(null);
   }

   /**
    * Inherits the inner method's requirement that updateRegisterPersister has already run.
    */
   @Override
   public AddressFriend createAddressFriend() {
      return m_UserDi.createAddressFriend();
   }

}
