/*
 * Reports, for each data entity, every property listed in propMap that holds no value, then lets
 * subclasses add their own checks through baseValidate. All messages for one entity are gathered
 * in a single buffer and sent as one error message.
 */
package kd.scm.scp.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验类
 */
public class BaseValidator extends AbstractValidator{

    /*基本参数为非成员信息属性，名称：key,值：显示名称*/
    protected Map<String, String> propMap = new HashMap<String, String>();

    /*成员参数中字段非成员信息属性,一层嵌套，名称：key，值：key为实体名称（如果改成双层嵌套，合并key,两个名称不要重复）：值：显示名称*/
    protected Map<String, Map<String, String>> entryPropMap = new HashMap<String, Map<String, String>>();

    /**
     * Shared across entities and cleared at the start of each one; baseValidate overrides can
     * append to it through getErrorMsg, and whatever they append is reported for the current
     * entity.
     */
    private StringBuffer errorMsg;

    /**
     * @param dataMap key:字段标识，value:显示的名称
     * @param propName 字段标识
     * @param propObj 校验的参数
     * @param errorMsg 完善错误提示，遍历完所有校验参数后，将所有错误数据反馈到客户端。
     */
    private void validateNull(Map<String, String> dataMap,String propName,Object propObj,StringBuffer errorMsg) {
        // Null, blank strings and locale values whose text is null count as missing; any other
        // value passes.
        if (propObj == null || ((propObj instanceof String) && StringUtils.isBlank(propObj)) || ((propObj instanceof ILocaleValue) && (propObj.toString() == null))) {
            String propAlias = dataMap.get(propName);
            // Each missing field adds one line that names it by its display name from the map.
            errorMsg.append(MessageFormat.format(ResManager.loadKDString("请输入{0}。", "BaseValidator_0", "scm-scp-opplugin", new Object[0]), propAlias)).append("\n\r");
        }
    }

    /**
     * 参数校验
     * @param dataEntity 数据对象
     */
    protected void baseValidate(ExtendedDataEntity dataEntity) {
    }

    @Override
    public void validate() {
        Set propKeys = propMap.keySet();
        Set entryKeys = entryPropMap.keySet();
        errorMsg = new StringBuffer();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 每个数据对象单独收集错误信息
            errorMsg.setLength(0);
            Iterator iterator = propKeys.iterator();
            while (iterator.hasNext()) {
                String propName = (String)iterator.next();
                Object pro = dataEntity.getDataEntity().getDynamicObjectType().getProperty(propName);
                Object propObj = null;
                // Base data properties are read through their propName_id value rather than the
                // referenced object itself.
                if(pro instanceof BasedataProp){
                    propObj = dataEntity.getValue(propName+"_id");
                }else{
                    propObj = dataEntity.getValue(propName);
                }
                validateNull(propMap,propName,propObj,errorMsg);
            }
            // Custom checks run only when no required field is missing, so they can rely on those
            // values being present.
            if(errorMsg.length() == 0){
                // 所有校验全部通过后，开始走业务上的自定义校验
                baseValidate(dataEntity);
            }

            if(errorMsg.length() > 0){
                //是否存在校验错误的信息，收集的方式，答复给客户端
                addErrorMessage(dataEntity,errorMsg.toString());
            }
        }
    }

    public StringBuffer getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(StringBuffer errorMsg) {
        this.errorMsg = errorMsg;
    }

}
