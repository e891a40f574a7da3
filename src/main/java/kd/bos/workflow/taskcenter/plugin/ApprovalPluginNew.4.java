package kd.bos.workflow.taskcenter.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.Pair;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.management.plugin.WFBillSummaryUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalButtonSettingUtil;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;

public class ApprovalPluginNew extends AbstractWorkflowPlugin implements SignCallbackLisenter {

	protected void addDynamicApprovalButtonForMob(String scene, List<ApprovalButtonSetting> settingList,
			String btnkeys, String mToolbarName, String cacheKey) {
		mToolbarName = getMToolbarName(this.getView(), mToolbarName);
		ApprovalButtonSettingCustomEvent settingCustomEvent = fireCustomEventForAppBtnSetting(mToolbarName, settingList,
				scene);
		// The button keys are cached under cacheKey before the buttons are added to the toolbar.
		this.getPageCache().put(cacheKey, btnkeys);
		ApprovalButtonSettingUtil.addDynamicApprovalButtonSettingForMob(settingCustomEvent
				, mToolbarName, this.getView());
	}

	protected ApprovalButtonSettingCustomEvent fireCustomEventForAppBtnSetting(String settingListKey,
																			   List<ApprovalButtonSetting> settingList, String scene) {
		// One-entry map keyed by the resolved toolbar name, so handlers of the custom event see
		// the settings under that toolbar.
		Map<String, List<ApprovalButtonSetting>> settingMap = new HashMap<String, List<ApprovalButtonSetting>>(1);
		settingMap.put(settingListKey, settingList);
		return ApprovalButtonSettingUtil.fireCustomEvent(scene, settingMap, this.getView());
	}

	private boolean validateSubmitInfo(Map<String, Object> variables, boolean isShowConfirmTips) {
		boolean canSubmit = true;
		if (null != variables) {
			Object errorInfo = variables.get("error");
			if (null != errorInfo) {
				// Tip stays visible for 5000 ms.
				this.getView().showTipNotification((String) errorInfo, 5000);
				canSubmit = false;
			} else if (isShowConfirmTips) {
				Object confirmTips = variables.get("confirmTips");
				if (null != confirmTips) {
					this.getView().showConfirm(confirmTips.toString(), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("isSubmitWhenNoNextPerson"));
					canSubmit = false;
				}
			}
		}
		return canSubmit;
	}

	protected void dealWithExceptionForInitial(Exception e) {
		dealWithException(e, ResManager.loadKDString(" 页面初始化失败。", "ApprovalPluginNew_16", "bos-wf-formplugin"));
	}

	protected void dealWithException(Exception e, String otherInfo) {
		logger.info(WfUtils.getExceptionStacktrace(e));
		if (e instanceof WFObjectNotFoundException) {
			String approvalPluginNew_2 = ResManager.loadKDString("任务已处理，无法再次提交。%s", "ApprovalPluginNew_2",
					"bos-wf-formplugin", new Object[0]);
			// The "%s" in the localized text takes otherInfo, or an empty string when none is
			// given.
			String format = String.format(approvalPluginNew_2, WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
			this.getView().showErrorNotification(format);
		} else if (e instanceof WFBizOperationException) {
			String tips = e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : "");
			Object[] args = ((WFBizOperationException) e).getArgs();
			boolean isRedError = false;
			// A FatalError in the second argument makes the message an error notification;
			// anything else is shown as a tip.
			if (null != args && args.length > 1 && (args[1] instanceof ErrorLevel)) {
				isRedError = (ErrorLevel.FatalError == (ErrorLevel) args[1]);
			}
			if (isRedError) {
				this.getView().showErrorNotification(tips);
			} else {
				this.getView().showTipNotification(tips);
			}
		} else if (e instanceof WFBizException || e instanceof WFEngineException || e instanceof KDBizException) {
			this.getView().showErrorNotification(e.getMessage() + (WfUtils.isNotEmpty(otherInfo) ? otherInfo : ""));
		} else {
			this.getView().showErrMessage(WfUtils.getExceptionStacktrace(e),
					ResManager.loadKDString("系统异常。", "ApprovalPluginNew_25", "bos-wf-formplugin", new Object[0]));
		}
	}

	private boolean validateBillInfo(String taskId, Map<String, String> variable, FlowElement flow) {
		Boolean isSaveBillSuccess = Boolean.TRUE;
		String realFormkey = (String) this.getPageCache().get("realFormKey");
		String auditType = variable.get("auditType");
		String validateOp = null;
		try {
			String suspensionState = (String) this.getPageCache().get("SUSPENSIONSTATE");
			String activeState = (String) this.getPageCache().get("ACTIVESTATE");
			String billno = (String) this.getPageCache().get("BILLNO");
			// Checks the task's suspension and active state before running any bill operation.
			TaskHelper.validateTaskStatus(billno, suspensionState, activeState);
			// Matches the exact runtime class name, so a subclass of AuditTask other than
			// YunzhijiaTask skips bill validation entirely.
			if (null != flow && (flow.getClass().getTypeName().equalsIgnoreCase(AuditTask.class.getTypeName())
					|| flow.getClass().getTypeName().equalsIgnoreCase(YunzhijiaTask.class.getTypeName()))) {
				BillSetting billSetting = ((AuditTask) flow).getBillSetting();
				if (null != billSetting) {
					validateOp = TaskBehaviorUtil.getValidateByAuditTypeForBillSetting(billSetting, auditType);
					if (WfUtils.isNotEmpty(validateOp)) {
						String entityNumber = ((String) this.getPageCache().get("entitynumber"));
						String businessKey = (String) this.getPageCache().get("businesskey");
						// Normal bill forms run the operation on the open bill page; "$" keys go
						// to the summary path. Empty keys, and keys containing "billSummary"
						// without "$", fall through to the external interface or the runtime
						// service.
						if (WfUtils.isNotEmpty(realFormkey) && !realFormkey.contains("billSummary")
								&& !realFormkey.endsWith("$")) {
							isSaveBillSuccess = invokeValidate(entityNumber, businessKey,
									(String) this.getPageCache().get("billPageId"), validateOp, variable);
						} else if (WfUtils.isNotEmpty(realFormkey) && realFormkey.endsWith("$")) {
							isSaveBillSuccess = invoteBillOperateForBillSummary(validateOp, realFormkey, false, taskId,
									variable);
						} else if (ExternalInterfaceUtil.isValidValue(validateOp)) {
							DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
							return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, validateOp);
						} else {
							// Written into the caller's map, so the flag is also present for any
							// later use of the same variables.
							variable.put("ignoreIdempotent", String.valueOf(true));
							OperationResult ret = getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId),
									validateOp, variable);
							// Shows the operation result only on failure, then returns the outcome
							// instead of throwing.
							if (!ret.isSuccess()) {
								this.getView().showOperationResult(ret);
							}
							return ret.isSuccess();
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return isSaveBillSuccess.booleanValue();
	}

	/**
	 * An external-interface value is checked against a freshly loaded bill; any other value runs
	 * as an operation on the bill page.
	 */
	private boolean invokeValidate(String entityNumber, String businessKey, String billPageId, String extItfValue,
			Map<String, String> variable) {
		if (ExternalInterfaceUtil.isValidValue(extItfValue)) {
			DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
			return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, extItfValue);
		}

		return doBillOperation(billPageId, extItfValue, variable).booleanValue();
	}

	private boolean saveBillInfo(Map<String, String> variable, FlowElement flow) {
		Boolean isSaveBillSuccess = Boolean.TRUE;
		String realFormkey = (String) this.getPageCache().get("realFormKey");
		try {
			if (null != flow && WfUtils.isNotEmpty(realFormkey)) {
				BillSetting billSetting = ((AuditTask) flow).getBillSetting();
				// Saves only when the bill setting has both modified fields and a save operation.
				// For keys containing "billSummary" without "$", nothing runs and the method
				// returns true.
				if (null != billSetting && billSetting.isFieldModified()
						&& WfUtils.isNotEmpty(billSetting.getOperationWhenSave())) {
					if (!realFormkey.contains("billSummary") && !realFormkey.endsWith("$")) {
						String operation = ((AuditTask) flow).getBillSetting().getOperationWhenSave();
						isSaveBillSuccess = doBillOperation((String) this.getPageCache().get("billPageId"), operation,
								variable);
						// The operation log entry is written only after a successful save.
						if (isSaveBillSuccess.booleanValue()) {
							String nodeId = variable.get("nodeId");
							String entitynumber = variable.get("entitynumber");
							String CURNODE = variable.get("CURNODE");
							String businesskey = variable.get("businesskey");
							String taskid = variable.get("taskid");
							String result = "CURNODE:" + CURNODE + ",businesskey:" + businesskey + ",nodeId: " + nodeId
									+ ",entitynumber:" + entitynumber + ",taskid:" + taskid + ",operation：" + operation;
							WfUtils.addOpLog(realFormkey, "saveBill",
									new MultiLangEnumBridge("保存单据信息", "ApprovalPluginNew_32", "bos-wf-formplugin"),
									null, new Object[] { result });
						}
					} else if (realFormkey.endsWith("$")) {
						String operation = ((AuditTask) flow).getBillSetting().getOperationWhenSave();
						isSaveBillSuccess = invoteBillOperateForBillSummary(operation, realFormkey, true,
								(String) variable.get("taskid"), variable);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return isSaveBillSuccess.booleanValue();
	}

	private Boolean invoteBillOperateForBillSummary(String operation, String realFormkey, boolean isSaveBill,
													String taskId, Map<String, String> variable) {
		// A key ending in "$" is a bill-summary key; dropping the last character gives the summary
		// config number, e.g. "abc$" gives "abc".
		String billSummaryNumber = realFormkey.substring(0, realFormkey.length() - 1);
		String businesskey = (String) this.getPageCache().get("businesskey");
		QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
		DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
				"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
				new QFilter[] { qfilter });
		String entityNumber = mobileConfig.getString("billtype_id");
		boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
		// A read-only summary has nothing to save, so saving reports success without running the
		// operation.
		if (!setEditable && isSaveBill) {
			return Boolean.TRUE;
		}
		// Read-only summary during validation: the bill is checked as stored, and a failure throws
		// instead of returning false.
		if (!setEditable && !isSaveBill) {
			if (ExternalInterfaceUtil.isValidValue(operation)) {
				DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
				return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
			}
			variable.put("ignoreIdempotent", String.valueOf(true));
			OperationResult ret = getRuntimeService().invokeBusinessOperation(Long.valueOf(taskId), operation, variable);
			if (!ret.isSuccess()) {
				throw new KDBizException(ret.getMessage());
			}
			return Boolean.TRUE;
		}

		// The edited bill arrives as JSON in the form's custom parameters; when it is absent, the
		// editable path does no work and still reports success.
		String dynamicObjectInfo = (String) getView().getFormShowParameter().getCustomParam("dynamicObjectInfo");
		if (WfUtils.isNotEmpty(dynamicObjectInfo)) {
			DynamicObject editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo,
					entityNumber);

			DynamicObject billInfo = ApprovalPluginUtil.initBillInfo(businesskey, entityNumber, editBillInfo,
					mobileConfig);
			if (ExternalInterfaceUtil.isValidValue(operation)) {
				return ExternalInterfaceUtil.invokeValidateExtItf(billInfo, operation);
			}
			// These flags are passed to the operation to relax rights, strict mode and the
			// standard CA sign and verify steps for this call.
			OperateOption options = OperateOption.create();
			options.setVariableValue("ishasright", String.valueOf(true));
			options.setVariableValue("isStrict",String.valueOf(false));
			options.setVariableValue("cancle_standard_caSign",String.valueOf(true));
			options.setVariableValue("cancle_standard_caVerify",String.valueOf(true));
			OperationResult ret = OperationServiceHelper.executeOperate(operation, entityNumber,
					new DynamicObject[] { billInfo }, options);
			if (!ret.isSuccess()) {
				throw new KDBizException(ret.getMessage());
			}
		}
		return Boolean.TRUE;
	}

	protected void initBillSummaryBillInfo(Map<String, Object> customParam) {
		String realFormKey = (String) this.getPageCache().get("realFormKey");
		if (WfUtils.isNotEmpty(realFormKey) && realFormKey.endsWith("$")) {
			String billSummaryNumber = realFormKey.substring(0, realFormKey.length() - 1);
			String businesskey = (String) this.getPageCache().get("businesskey");
			QFilter qfilter = new QFilter("number", "=", billSummaryNumber);
			DynamicObject mobileConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_mbillsummary_cfg",
					"defaultrows,defaultdatarows,billtype,entryentity.fieldid,entryentity.fieldkey,entryentity.fieldname,entryentity.isheadfield,entryentity.isdefaultshow,entryentity.entrylocation,entryentity.entrylocationid,entryentity.entrylocationname,entryentity.editable,entryentity.fieldpercent,entryentity.fontcolor,entryentity.fontsize",
					new QFilter[] { qfilter });
			boolean setEditable = WFBillSummaryUtil.editable(mobileConfig);
			if (!setEditable) {
				return;
			}
			String billType = mobileConfig.getString("billtype_id");
			DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(businesskey, billType);

			MetadataReader reader = new MetadataReader();
			String fid = reader.loadIdByNumber(billType, MetaCategory.Entity);
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(fid, MetaCategory.Entity);
			Map<String, EntityItem<?>> mapItems = WFBillSummaryUtil.getItems(entityMetadata);
			String pageId = this.getPageCache().get("pageid");
			// Edited values are read from the summary page given by the cached "pageid", not from
			// this view.
			IFormView view = this.getView().getView(pageId);
			PageCache pageCache = (PageCache) view.getService(IPageCache.class);
			String dynamicObjectInfo = pageCache.get("dynamicObjectInfo");
			DynamicObject editBillInfo = null;
			if (dynamicObjectInfo != null) {
				editBillInfo = DynamicObjectJsonSerializer.parseDynamicObjectJson(dynamicObjectInfo, billType);
			}
			DynamicObjectCollection entries = mobileConfig.getDynamicObjectCollection("entryentity");
			for (DynamicObject object : entries) {
				boolean editable = object.getBoolean("editable");
				if (editable) {
					try {
						String fieldkey = object.getString("fieldkey");
						EntityItem<?> entity = (EntityItem<?>) mapItems.get(fieldkey);
						// A null isheadfield counts as an entry field, not a header field.
						if (object.get("isheadfield") == null || !object.getBoolean("isheadfield")) {
							String entryKey = object.getString("entrylocation");
							DynamicObjectCollection datas = billInfo.getDynamicObjectCollection(entryKey);
							// A single-row entry takes its value from the summary view's model;
							// with two or more rows, values are copied by index from the parsed
							// edited bill.
							if (datas.size() == 1) {
								if (!(entity instanceof DateRangeField) && !(entity instanceof TimeRangeField)) {
									((DynamicObject) datas.get(0)).set(fieldkey, view.getModel().getValue(fieldkey));
								} else {
									try {
										Pair<String, String> startAndEndKey = WFBillSummaryUtil
												.getStartAndEndKey(entity);
										// Range fields hold two values; both the start and end
										// keys must be non-blank, or neither is written.
										if (StringUtils.isNotBlank((CharSequence) startAndEndKey.getKey())
												&& StringUtils.isNotBlank((CharSequence) startAndEndKey.getValue())) {
											((DynamicObject) datas.get(0)).set((String) startAndEndKey.getKey(),
													view.getModel().getValue((String) startAndEndKey.getKey()));
											((DynamicObject) datas.get(0)).set((String) startAndEndKey.getValue(),
													view.getModel().getValue((String) startAndEndKey.getValue()));
										}
									} catch (Exception e) {
										logger.error("单据摘要处理时间/日期范围字段发生异常， e = ", e);
									}
								}
							} else if (datas.size() >= 2 && editBillInfo != null) {
								for (int i = 0; i < datas.size(); i++) {
									if (!(entity instanceof DateRangeField) && !(entity instanceof TimeRangeField)) {
										((DynamicObject) datas.get(i)).set(fieldkey,
												((DynamicObject) editBillInfo.getDynamicObjectCollection(entryKey)
														.get(i)).get(fieldkey));
									} else {
										try {
											Pair<String, String> startAndEndKey = WFBillSummaryUtil
													.getStartAndEndKey(entity);
											if (StringUtils.isNotBlank((CharSequence) startAndEndKey.getKey())
													&& StringUtils
															.isNotBlank((CharSequence) startAndEndKey.getValue())) {
												((DynamicObject) datas.get(i)).set((String) startAndEndKey.getKey(),
														((DynamicObject) editBillInfo.getDynamicObjectCollection(entryKey)
																.get(i)).get((String) startAndEndKey.getKey()));
												((DynamicObject) datas.get(i)).set((String) startAndEndKey.getValue(),
														((DynamicObject) editBillInfo.getDynamicObjectCollection(entryKey)
																.get(i)).get((String) startAndEndKey.getValue()));
											}
										} catch (Exception e) {
											logger.error("单据摘要处理时间/日期范围字段发生异常， e = ", e);
										}
									}
								}
							}

						} else {
							if ((entity instanceof DateRangeField) || (entity instanceof TimeRangeField)) {

								Pair<String, String> startAndEndKey = WFBillSummaryUtil.getStartAndEndKey(entity);
								if (StringUtils.isNotBlank((CharSequence) startAndEndKey.getKey())
										&& StringUtils.isNotBlank((CharSequence) startAndEndKey.getValue())) {
									billInfo.set((String) startAndEndKey.getKey(),
											view.getModel().getValue((String) startAndEndKey.getKey()));
									billInfo.set((String) startAndEndKey.getValue(),
											view.getModel().getValue((String) startAndEndKey.getValue()));
								}
							} else {
								billInfo.set(fieldkey, view.getModel().getValue(fieldkey));
							}
						}
					} catch (Exception e) {
						logger.info(e.getMessage());
					}
				}
			}
			// The merged bill is passed on as JSON; it is the form that
			// invoteBillOperateForBillSummary later reads from "dynamicObjectInfo".
			customParam.put("dynamicObjectInfo", DynamicObjectJsonSerializer.convertDynamicObjectToJson(billInfo));
		}
	}

	private Boolean doBillOperation(String billPageId, String operation, Map<String, String> variable) {
		try {

			// On the mobile form model the bill operation is skipped and counted as a success.
			if (isMobileFormModel()) {
				return Boolean.TRUE;
			}
			Object result = invokeBillOperation(billPageId, operation, variable, false);
			WfUtils.addOpLog("wf_task", "executeBusinessLogic",
					new MultiLangEnumBridge("执行业务操作", "ApprovalPluginNew_17", "bos-wf-formplugin"),
					null, new Object[] { operation });
			return getResultForBillOperation(result, operation);
		} catch (Exception throwable) {
			throw throwable;
		}
	}


}
