/*
 * Holds messages in memory keyed by track code; each entry expires 60 seconds after its last read
 * or write, so getMessage returns null once it lapses or is removed.
 */
package utils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import model.ItgMessage;

public class MessageCache {
	private Cache<String, ItgMessage> localCache = CacheBuilder.newBuilder().expireAfterAccess(CACHE_EXPIRY, TimeUnit.SECONDS).initialCapacity(1000).concurrencyLevel(10).build();
	private static final long CACHE_EXPIRY = 60;
	
	
	public void setMessage(String trackCode, ItgMessage message){
		localCache.put(trackCode, message);
	}

	
	public ItgMessage getMessage(String trackCode){
		return localCache.getIfPresent(trackCode);		
	}
	
	public void remove(String trackCode){
		localCache.invalidate(trackCode);
	}
}
