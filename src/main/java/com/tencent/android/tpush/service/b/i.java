package com.tencent.android.tpush.service.b;

import android.content.Context;

/**
 * 
 * 任务信息
 */
class i implements Runnable
{
    final a c;         // 所属管理器
    Context b;         // 上报context
    int     a_3;       // 上报类型

    public i(a outer, Context context, int reportType)
    {
        c = outer;
        this.b = context;
        this.a_3 = reportType;
    }

    @Override
    public void run()
    {
        // Only types 1 and 2 are dispatched to the manager; any other value is just logged.
        switch (a_3)
        {
            case 1:
                // Type 1 passes a null third argument.
                a.access$1700(c, b, null);
                break;
            case 2:
                // Type 2 passes -1L as its third argument.
                a.access$1800(c, b, -1L);
                break;
            default:

                com.tencent.android.tpush.a.a.h("MessageManager", "unknown report type");
                break;
        }
    }


}
