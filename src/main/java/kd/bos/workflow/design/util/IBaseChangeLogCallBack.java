package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONArray;

/**
 * Gives the current entries of a base-data form as JSON, for its change log.
 */
public interface IBaseChangeLogCallBack {

    JSONArray getModelArray();
}
