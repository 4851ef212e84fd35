package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 操作结果的错误信息。
 */
public class ExceptionUtil {

    /**
     * 各条错误信息，逐行连接。
     */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        // Messages are joined with "\n" and no trailing newline. An empty list gives "".
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
