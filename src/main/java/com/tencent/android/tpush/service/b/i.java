/*
 * Runnable that picks one call by reportType when run. Type 1 calls a.access$1700 with the
 * manager, context and null, and type 2 calls a.access$1800 with -1L. Any other value only logs
 * "unknown report type" under the tag "MessageManager".
 */
package com.tencent.android.tpush.service.b;

import android.content.Context;

/**
 * 
 * 任务信息
 */
class i implements Runnable
{
    final a manager;       // 所属管理器
    Context context;       // 上报context
    int     reportType;    // 上报类型

    public i(a outer, Context context, int reportType)
    {
        manager = outer;
        this.context = context;
        this.reportType = reportType;
    }

    @Override
    public void run()
    {
        switch (reportType)
        {
            case 1:
                a.access$1700(manager, context, null);
                break;
            case 2:
                a.access$1800(manager, context, -1L);
                break;
            default:

                com.tencent.android.tpush.a.a.h("MessageManager", "unknown report type");
                break;
        }
    }


}
