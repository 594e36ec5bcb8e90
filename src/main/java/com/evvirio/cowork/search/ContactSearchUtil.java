/*
 * Indexes contacts so they can be found by name, full pinyin or pinyin initials. setContacts
 * stores the list, then ensureLoaded indexes it on a background thread. For each contact, addWord
 * files one Word under three lower-cased keys in mDict, and mContacts maps its jid to the Contact.
 * getMatches scans every key for the query as a substring, merges the hits and returns them
 * shortest name first. Both maps are concurrent and the per-key lists copy on write, so searches
 * may run during loading.
 */
package com.evvirio.cowork.search;

import com.qualatec.project.beem.service.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class ContactSearchUtil {
	private static final ContactSearchUtil sInstance = new ContactSearchUtil();
	/**
	 * Maps a lower-cased key to its Words. The same Word object can sit under up to three keys.
	 */
	private final Map<String, List<Word>> mDict = new ConcurrentHashMap<String, List<Word>>();
	private final Map<String, Contact> mContacts = new ConcurrentHashMap<String, Contact>();
	private List<Contact> mContactList = new ArrayList<Contact>();
	
	/**
	 * Word has no equals or hashCode of its own, so the HashSet in getMatches and the contains
	 * check in addMatch compare by identity.
	 */
	public static class Word{
		public final String word;
		public final String jid;
		public final String jidName;
		
		public Word(String word, String jid, String jidName) {
			this.word = word;
			this.jid = jid;
			this.jidName = jidName;
		}
		
	}

	private ContactSearchUtil() {
	}

	public static ContactSearchUtil getInstance() {
		return sInstance;
	}

	/**
	 * Only the loader thread sets this, after its last contact. Until then ensureLoaded still sees
	 * false.
	 */
	public boolean mLoaded = false;
	public synchronized void ensureLoaded() {
        if (!mLoaded) {
        	// Only mContacts is emptied here. Words already in mDict stay unless clear was called.
        	mContacts.clear();
        	
    	    new Thread(new Runnable() {
    			public void run() {
    				// setContacts has to come first. With the initial empty list the thread
    				// indexes nothing but still sets mLoaded, so later calls do no work.
    				if(mContactList.size()>0){
	    				for(int i=0;i<mContactList.size();i++)
	                    {
	    					addWord(mContactList.get(i).getName(), mContactList.get(i).getJID(), mContactList.get(i).getJIDName());
	    					mContacts.put(mContactList.get(i).getJID(), mContactList.get(i));
	                    }
    				}
                    mLoaded = true;
                }
    	    }).start();
        }
        
    }
    
    /**
     * Return words whose keys contain the query word.
     * @param query the query word
     * @return a list of word objects, shortest words first
     */
    public List<Word> getMatches(String query) {
        // An empty query returns the shared immutable empty list, so callers must not add to the
        // result.
        if (query == null || query.equals("")) return Collections.emptyList();
        
        List<Word> list = new ArrayList<Word>();
        // Merges hits from several keys. For example, "张三" is filed under "zs", "zhangsan" and
        // "张三". Query "s" hits both of the first two keys, yet its one Word is listed once.
        HashSet<Word> matchSet = new HashSet<Word>();
        Set<String> keys = mDict.keySet();
        Iterator<String> keyIterator = keys.iterator();
        while(keyIterator.hasNext()){
        	String key = keyIterator.next();
        	// This is a substring test, not a prefix test: "an" also matches "zhangsan".
        	if(key.indexOf(query)==-1)
        		continue;
        	List<Word> words = mDict.get(key);
            Iterator<Word> wordIterator = words.iterator();
            while(wordIterator.hasNext()){
            	Word word = wordIterator.next();
            	matchSet.add(word);
            }
        }
        
        Iterator<Word> matchIterator = matchSet.iterator();
		while(matchIterator.hasNext()){
			Word word = matchIterator.next();
			list.add(word);
		}
        
        // Sorts by name length only, ascending. The sort is stable, so names of equal length keep
        // the HashSet's unfixed order.
        Comparator comp = new Comparator(){
    		public int compare(Object object1, Object object2) {
    			int p1 = ((Word) object1).word.length();
    			int p2 = ((Word) object2).word.length();
    			
    			if (p1 == p2) {
					return 0;
				} else if (p1 > p2) {
					return 1;
				} else {
					return -1;
				}
    		}
    		};

    		Collections.sort(list, comp);
            
        return list;
    }
    
    private void addWord(String word, String jid, String jidName) {
        
        Word theWord = new Word(word, jid, jidName); // make sure ONLY add one word object for each word.
        
        // The keys are the initials, the full pinyin and the name itself. For "Anna" all three
        // become "anna", so they share one list.
        addMatch(getPinYinHeadChar(word), theWord);
        addMatch(getPinYin(word), theWord);
        addMatch(word, theWord);
    }
    
    private void addMatch(String query, Word word) {
        // The queries come lower-cased, so the keys are too.
        query = query.toLowerCase();
        List<Word> matches = mDict.get(query);
        if (matches == null) {
            matches = new CopyOnWriteArrayList<Word>();
            mDict.put(query, matches);
        }
        // Because contains compares by identity, the same Word is not listed twice when two of its
        // keys are equal.
        if (!matches.contains(word))
            matches.add(word);
    }
    
    /**
     * Empties only mDict. mContacts and mLoaded stay as they are, so ensureLoaded will not rebuild
     * the index while mLoaded is true.
     */
    public void clear() {
        mDict.clear();
    }
    
    public synchronized void setContacts( List<Contact> contactList){
    	// The list is kept as given, not copied, and the loader thread reads this field when it
    	// runs.
    	mContactList = contactList;
    }
    
    public Map<String, Contact> getContacts(){
    	return mContacts;
    }
    
    class NameSet<E> extends HashSet implements Comparator{
    	
    	@Override
    	public int compare(Object object1, Object object2) {
    		int p1 = ((Word) object1).word.length();
			int p2 = ((Word) object2).word.length();
			
			if (p1 == p2) {
				return 0;
			} else if (p1 > p2) {
				return 1;
			} else {
				return -1;
			}
    	}

    }
    /**
     * Keeps the first letter of the first reading of each character that has a pinyin reading, and
     * keeps any other character as it is. For example, "张三" gives "zs", and "Li Lei" stays "Li
     * Lei" until addMatch lower-cases it. For a character with several readings, only the first
     * reading counts.
     */
    public static String getPinYinHeadChar(String str) {  

		String convert = "";  
		for (int j = 0; j < str.length(); j++) {  
			char word = str.charAt(j);  
			HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();  
			format.setCaseType(HanyuPinyinCaseType.LOWERCASE);  
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  
			format.setVCharType(HanyuPinyinVCharType.WITH_V);  
			String[] pinyinArray;
			try {
				pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				throw new IllegalArgumentException(e);
			}
			if (pinyinArray != null && pinyinArray.length > 0) {  
				convert += pinyinArray[0].charAt(0);  
				
			} else {  
				convert += word;  
			}  
		}  
		return convert;  
    }
    /**
     * Joins the toneless first readings of characters in U+4E00–U+9FA5 and copies everything else.
     * For example, "张三" gives "zhangsan", and "女" gives "nv" because of WITH_V. Han characters
     * outside that range are not looked up.
     */
    public static String getPinYin(String src) {

  		char[] chars = src.toCharArray();
  		
  		String[] pinyins = new String[chars.length];
  		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
  		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
  		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
  		format.setVCharType(HanyuPinyinVCharType.WITH_V);
  		
  		String result = "";
  		int length = chars.length;
  		for (int i = 0; i < length; i++) {
  			// 判断是否为汉字字符
  			if (Character.toString(chars[i]).matches("[\\u4E00-\\u9FA5]+")) {
  				String[] pinyinArray;
  				try {
  					pinyinArray = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
  				} catch (BadHanyuPinyinOutputFormatCombination e) {
  					throw new IllegalArgumentException(e);
  				}
  				// A character the library has no reading for stays as it is.
  				if (pinyinArray == null || pinyinArray.length == 0) pinyinArray = new String[] { Character.toString(chars[i]) };
  				result += pinyinArray[0];
  			} else
  				result += Character.toString(chars[i]);
  		}
  		return result;
    }
}
