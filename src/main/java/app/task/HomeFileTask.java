/*
 * Wraps HomeActivity.startInstallIntent as a task that returns null.
 */
package app.task;

import com.torrelia.miaoji.ui.home.HomeActivity;

import app.task.ApkInfo;

import java.io.File;

import app.task.BaseTask;

public class HomeFileTask extends BaseTask{

    public HomeFileTask(Object[] args)
    {
        super(args);
    }

    @Override
    public Object run(Object[] args)
    {
        // Reads this.args rather than run's own parameter; elements 0, 1 and 2 must hold the
        // activity, file and ApkInfo, or the casts fail.
        HomeActivity.startInstallIntent((HomeActivity)this.args[0], (File)this.args[1], (ApkInfo)this.args[2]);
        return null;

    }
}
