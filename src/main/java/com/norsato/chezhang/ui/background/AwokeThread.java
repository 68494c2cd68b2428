/*
 * Runs the polling loop for an AwokeService until its destroyed flag is set. On each pass it calls
 * checkAwoke only while the user is logged in and no immediate update is pending, then waits
 * before the next pass.
 */
package com.norsato.chezhang.ui.background;

final class AwokeThread extends Thread
{
    AwokeThread(AwokeService awokeService, String s)
    {
        super(s);
        service = awokeService;
    }

    @Override
    public final void run()
    {
        while(!service.destroyed)
        {
            if(service.hasLogin())
            {
                try
                {
                    if(!service.updateNow)
                        service.checkAwoke();
                }
                catch(Exception exception)
                {
                    // Any exception from the check goes to the service's static error handler, and
                    // the loop keeps going.
                    AwokeService.handleUpdateError(service);
                }
            }
            // poll every ten minutes
            synchronized(this)
            {
                try
                {
                    // A notify on this thread's monitor or an interrupt ends the wait early;
                    // either way the loop then rechecks destroyed.
                    wait(600000L);
                }
                catch(InterruptedException interruptedexception) { }
            }
        }
    }

    final AwokeService service;
}
