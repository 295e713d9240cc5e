/*
 * Manages fill memos. A memo flag row, looked up by its key, owns a generated subKey, and memo
 * list entries carrying text, author, timestamp and an optional file are stored under that subKey.
 * getSubKey creates the flag with a fresh UUID on first use, both insertMemoList overloads go
 * through it, and deleteByMemoListKey removes the flag again once its last entry is gone.
 */
package jes.ioc.s.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.FillMemoFlag;
import jes.beehive.entity.FillMemoFlagKey;
import jes.beehive.entity.FillMemoList;
import jes.beehive.entity.FillMemoListKey;
import jes.ioc.dao.beehive.FillMemoFlagMapper;
import jes.ioc.dao.beehive.FillMemoListMapper;
import jes.pub.runtime.LoginManager;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FillMemoService {

	@Autowired
	private FillMemoFlagMapper fillMemoFlagMapper;

	@Autowired
	private FillMemoListMapper fillMemoListMapper;
	
	
	public void saveMemoFlag(FillMemoFlag record){
		fillMemoFlagMapper.insertSelective(record);
	}

    /**
     * True when a flag row exists for the key; false when the lookup result counts as empty by
     * StringUtil.isEmpty.
     */
    public boolean hashSubKey(FillMemoFlagKey flag){

        FillMemoFlag find = fillMemoFlagMapper.selectByPrimaryKey(flag);
        if(StringUtil.isEmpty(find))
            return false;
        return true;
    }
    /**
     * Creates the flag on first use: it writes a new UUID into the caller's flag object and
     * inserts it, so later calls with the same key return the stored subKey.
     */
    public String getSubKey(FillMemoFlag flag){
		FillMemoFlag find = fillMemoFlagMapper.selectByPrimaryKey(flag);
		String subkey = null;
		if(StringUtil.isEmpty(find)){
			subkey = StringUtil.getUUID();
			flag.setSubKey(subkey);
            fillMemoFlagMapper.insertSelective(flag);
		}else{
            subkey = find.getSubKey();            
        }
        return subkey;
    }
	
	/**
	 * Records the current login user and a full timestamp along with the memo text.
	 */
	public void insertMemoList(FillMemoFlag flag,String theText){

		String subkey  = getSubKey(flag);

		FillMemoList list = new FillMemoList();
		list.setSubKey(subkey);
		list.setUserId(LoginManager.getUserId());
		list.setTheTimeStamp(DateUtil.getFullTimeStamp());
		list.setTheMemo(theText);
		fillMemoListMapper.insertSelective(list);
	}
    /**
     * Same as the text-only overload, but also stores the file name and the file bytes.
     */
    public void insertMemoList(FillMemoFlag flag,String theText,String fileName,byte[] theFile){
        String subkey  = getSubKey(flag);
        FillMemoList list = new FillMemoList();
        list.setSubKey(subkey);
        list.setUserId(LoginManager.getUserId());
        list.setTheTimeStamp(DateUtil.getFullTimeStamp());
        list.setTheMemo(theText);
        list.setFileName(fileName);
        list.setTheFile (theFile);
        fillMemoListMapper.insertSelective(list);
    }
	public List<FillMemoList> selectByMemoFlagKey(FillMemoFlagKey flagKey){
		return fillMemoListMapper.selectByMemoFlagKey(flagKey);
	}

	public FillMemoList selectByMemoListKey(FillMemoListKey key){
		return fillMemoListMapper.selectByPrimaryKey(key);
	}
	public List<FillMemoFlag> selectByFillMemoFlagKey(Map<String,String> params){

		return fillMemoFlagMapper.selectByMemoFlagKey(params);
	}
	public List<FillMemoList> selectByFillMemoListKey(FillMemoList key){
        return fillMemoListMapper.selectByMemoListKey(key);
    }
    /**
     * The flag is removed only when no entries remain under its subKey. The return value is 1
     * whatever the delete affected.
     */
    public int deleteByMemoListKey(FillMemoListKey listKey){
		fillMemoListMapper.deleteByPrimaryKey(listKey);
        if(0 == fillMemoListMapper.selectCountBySubKey(listKey.getSubKey())){
			fillMemoFlagMapper.deleteBySubKey(listKey.getSubKey());
        }
        return 1;
	}
}
