/*
 * Static helpers shared across the app: a Comparator ordering users by AppUtils.getFirstLetter of
 * their remark or nickname, Base64 encoders for files and bitmaps, and the device's first
 * non-loopback IPv4 address. It also stores user JSON and tokens through SPUtils, in a store keyed
 * by user id. saveUserInfo writes the "info" entry that getUserInfo reads. getUserToken reads, for
 * the current user, the token written by saveTokens.
 */
package com.obdevio.callwo.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.Gson;
import com.obdevio.callwo.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Comparator;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class Util {

	public static Gson gson = new Gson();
	
	/**
	 * Each user's key is the lowercased first letter of a non-empty remark, else of the nickname.
	 * Keys of "#" sort after all others, and null users or keys go last. E.g. a nickname key "b"
	 * against a remark key "a" gives "b".compareTo("a") = 1, so the first user goes after.
	 */
	public static Comparator<User> userComparator = new Comparator<User>() {
		public int compare(User o1, User o2) {
		    // Starting at 1 means any case not set below, such as o1 or pinyin1 being null, places
		    // o1 after o2.
		    int flag = 1;
			if(o1==null){
			    flag=1;
			}else{
	  	        if(o2==null){
	  	        	flag=-1;
	  	        }else{
	  	        	String pinyin1;
	  	        	
	  	        	if(o1.getRemark()!=null&&!o1.getRemark().equals("")){
	  	        		pinyin1 = (AppUtils.getFirstLetter(o1.getRemark()).toLowerCase());
	  	        	}else{
	  	        		pinyin1 = (AppUtils.getFirstLetter(o1.getBasic_info().getNickname()).toLowerCase());
	  	        	}
	  	        	
	  	        	String pinyin2;
	  	        	if(o2.getRemark()!=null&&!o2.getRemark().equals("")){
	  	        		pinyin2 = (AppUtils.getFirstLetter(o2.getRemark()).toLowerCase());
	  	        	}else{
	  	        		pinyin2 = (AppUtils.getFirstLetter(o2.getBasic_info().getNickname()).toLowerCase());
	  	        	}
	  	        	if(pinyin1!=null){
	  	        		if(pinyin2==null){
	  	        			flag=-1;
	  	        		}else{
	  	        			// A first key of "#" against any other key leaves flag at 1, which
	  	        			// moves "#" entries to the end.
	  	        			if(pinyin1.equals("#")){  	        			  	        				
	  	        				if(pinyin2.equals("#")){
	  	        					flag = 0;
	  	        				}
	  	        			}else{
	  	        				if(pinyin2.equals("#")){
	  	        					flag = -1;
	  	        				}else{
	  	        					if(pinyin1.equals(pinyin2)){
		  	        					flag = 0;
		  	        		        }else{
		  	        		        	flag=pinyin1.compareTo(pinyin2);
		  	        		        }
	  	        				}
	  	        			}	  	  	        			
	  	        		}  	        		
	        		} 
	         	  	        			  	        	
	  	        }				
			}

			return flag;
		}
	};

	public static void saveUserInfo(Context context,User user){
		// savetime is stamped before serialising so that the stored JSON carries it.
		user.setSavetime(System.currentTimeMillis());
		  
		  String userString=gson.toJson(user);
		  SPUtils.put2(context,""+user.getUserId(),"info",userString);
		}
	
	public static String encodeBase64File(String path) throws Exception {
		File file = new File(path);
		FileInputStream inputFile = new FileInputStream(file);
		// The whole file is read into a buffer of the file's length, and Base64.DEFAULT wraps the
		// output with line breaks.
		byte[] buffer = new byte[(int) file.length()];
		inputFile.read(buffer);
		inputFile.close();
		return Base64.encodeToString(buffer, Base64.DEFAULT);
	}
	
	public static String bitmapToBase64(Bitmap bitmap){  
        String result = null;  
        ByteArrayOutputStream baos = null;  
        try {  
            // A null bitmap yields null.
            if(bitmap != null){  
                try {
                baos = new ByteArrayOutputStream();
				

                    // Every bitmap is re-encoded as JPEG at quality 75, whatever its source
                    // format, so any transparency is lost.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);  
                  
                    baos.flush();  
                    baos.close();  
                  
                    byte[] bitmapBytes = baos.toByteArray();  
            
                    result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT); 
                } catch (IOException e) {
					e.printStackTrace();
				}  
                  
            }  
        } finally{  
            try {  
                if(baos != null){  
                    baos.flush();  
                    baos.close();  
                }  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
        return result;  
      } 
	
	public static String getUserToken(Context context){
		// Two-step lookup: first the id stored under "currentUser", then the "token" entry in that
		// id's store.
		String userid =(String) SPUtils.get(context, "currentUser", "");
		String token = (String) SPUtils.get2(context, userid, "token","");
		return token;
	}
		
	
	
	public static void saveTokens(Context context,String userid,String token,String rongyunToken){	
		SPUtils.put2(context, userid, "token",token);
		SPUtils.put2(context, userid, "rongyunToken", rongyunToken);
		
	}
	
	public static String getRongyunToken(Context context,String userid){		
		String rongyunToken = (String) SPUtils.get2(context, userid, "rongyunToken","");	
		return rongyunToken;
	}	
	

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, skipping IPv6.
	 * Returns null if none is found or a SocketException occurs.
	 */
	public static String getMobileIP() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						String ipaddress = inetAddress.getHostAddress()
								.toString();
						return ipaddress;
					}
				}
			}
		} catch (SocketException ex) {
			
		}
		return null;
	}
	
	public static User getUserInfo(Context context,String userid){
		User user =null;
		
		// These two ids never load stored info and always yield null.
		if(userid.equals("KEFU1437800126253")||userid.equals("KEFU1437795732055")){
			
		}else{
			Gson gson=new Gson();
			  String userInfo = (String)SPUtils.get2(context, userid, "info","");

			  // A missing entry and JSON that Gson cannot parse both yield null.
			  if(!userInfo.equals("")){
				  try{
					  user=gson.fromJson(userInfo, User.class);  
				  }catch(Exception e){
					  e.printStackTrace();
				  }
			  
				  
			  }
		}

		return user;
	}
	
}
