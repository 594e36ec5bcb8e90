/*
 * Builds an in-memory search index over contact names so a query can find a contact by Chinese
 * characters, full pinyin or pinyin initials. setContacts hands over the list, ensureLoaded
 * indexes it on a background thread and fills the JID-keyed contact map, and getMatches looks for
 * the query as a substring of the index keys. Both maps are concurrent, so lookups can run while
 * the loader thread is still adding entries.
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

public class DefaultContactSearchUtil {
	
	/**
	 * One index entry. It does not override equals, so two entries are equal only when they are
	 * the same object, and that is how getMatches and addMatch drop repeats.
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
	
	private final static DefaultContactSearchUtil sInstance;
	/**
	 * Maps a lower-cased key (initials, full pinyin or the raw name) to its entries. One Word can
	 * sit under up to three keys.
	 */
	private final Map<String, List<Word>> mDict;
	private final Map<String, Contact> mContacts;
	private List<Contact> mContactList;
	public boolean mLoaded = false;
	
	private DefaultContactSearchUtil(){
		mDict = new ConcurrentHashMap<String, List<Word>>();
		mContacts = new ConcurrentHashMap<String, Contact>();
		mContactList  = new ArrayList<Contact>();
	}
	
	public static DefaultContactSearchUtil getInstance(){
		return sInstance;
	}
	
	static{
		sInstance = new DefaultContactSearchUtil();
	}
	
	/**
	 * mLoaded turns true only when the background pass ends, so a second call made before then
	 * starts another pass. setContacts must come first, or the pass indexes the empty list from
	 * the constructor.
	 */
	public synchronized void ensureLoaded(){
		if(!mLoaded){
			mContacts.clear();
				new Thread(new Runnable(){
					@Override
					public void run() {
					if(mContactList.size()>0){
						for(int i = 0; i< mContactList.size(); i++){
							addWord(mContactList.get(i).getName(), mContactList.get(i).getJID(),mContactList.get(i).getJIDName());
							mContacts.put(mContactList.get(i).getJID(), mContactList.get(i));
						}
					}
					mLoaded = true;	
					}
			}).start();
		}
		
	}
	/**
	 * Null or empty gives an immutable empty list. Example: after indexing 张三 the keys are "zs",
	 * "zhangsan" and "张三", so "zs", "san" or "张" each return that one Word once. The query is not
	 * lower-cased here.
	 */
	public List<Word> getMatches(String query){
		List<Word> ret;
		if(query == null || query.equals("")){
			ret = Collections.emptyList();
		}else{
			ret = new ArrayList<Word>();
			HashSet<Word> matchSet = new HashSet<Word>();
			Set<String> dictSet = mDict.keySet();
			Iterator<String> dictIte = dictSet.iterator();
			while (dictIte.hasNext()) {
				String key = dictIte.next();
				if(key.indexOf(query) != -1){
					Iterator<Word> words = mDict.get(key).iterator();
					while(words.hasNext()){
						matchSet.add(words.next());
					}	
				}
			}
			for(Word value : matchSet){
				ret.add(value);
			}
			// Sorts by name length only, shortest first. Because Collections.sort is stable, names
			// of equal length keep the HashSet's order.
			Comparator comp = new Comparator(){
				public int compare(Object o1, Object o2){
					int i = -1;
					int p1 = ((Word)o1).word.length();
					int p2 = ((Word)o2).word.length();
					if(p1 == p2)
						i = 0;
					else if(p1 > p2)
						i = 1;
					return i;
				}
				
			};
			Collections.sort(ret, comp);
		}
		return ret;
	}
	
	/**
	 * All three keys share one Word. For an ASCII name such as "bob", all three keys are "bob",
	 * and addMatch stores it once.
	 */
	private void addWord(String word, String jid, String jidName){
		final Word theWord = new Word(word, jid, jidName);
		addMatch(getPinYinHeadChar(word), theWord);
		addMatch(getPinYin(word), theWord);
		addMatch(word, theWord);
	}
	
	private void addMatch(String query, Word word){
		// The queries come lower-cased, so the keys are too.
		query = query.toLowerCase();
		List<Word> matches = mDict.get(query);
		if(matches == null){
			// Copy-on-write, so getMatches can iterate a list while the loader thread appends to
			// it.
			matches = new CopyOnWriteArrayList<Word>(); 
			mDict.put(query, matches); 
		}
		if(!matches.contains(word))
			matches.add(word);
	}
	
	
	/**
	 * Only the word index is emptied. mLoaded stays true, so ensureLoaded does not rebuild the
	 * index afterwards.
	 */
	public void clear(){
		mDict.clear();
	}

	public synchronized void setContacts(List<Contact> contactList) {
		mContactList = contactList;
	}
	public Map<String, Contact> getContacts(){
		return mContacts;
	}
	
	//得到中文首字母
	public static String getPinYinHeadChar(String str) {
		// Keeps the first letter of the first reading of each character. Characters with no
		// reading, such as digits or spaces, are copied unchanged.
		String convert = "";
		for (int j = 0; j < str.length(); j++) {
			char word = str.charAt(j);
			// 提取汉字的首字母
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

	//得到中文全拼
	public static String getPinYin(String src) {
		// Joins the first readings of characters in U+4E00 to U+9FA5 with no separator and copies
		// all other characters, so "张三a" becomes "zhangsana".
		char[] chars = src.toCharArray();
		String[] pinyins = new String[chars.length];
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		String result = "";
		for (char c : chars) {
			if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
				String[] pinyinArray;
				try {
					pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					throw new IllegalArgumentException(e);
				}
				// A character the library has no reading for stays as it is.
				if (pinyinArray == null || pinyinArray.length == 0) pinyinArray = new String[] { Character.toString(c) };
				result += pinyinArray[0];
			} else
				result += Character.toString(c);
		}
		return result;
	}

}
