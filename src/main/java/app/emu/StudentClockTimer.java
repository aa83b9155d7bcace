package app.emu;

/**
 *  StudentClockTimer resets the clock module with the initial
 *   clock settings (SYNR and REFDV) taken from the settings.
 */
public class StudentClockTimer
    extends ClockTimerModule
{
    public void reset ()
    {
        // The base reset runs first so the values below override it.
        super.reset ();

        //get initial clock settings
        int studentSynr = Integer.parseInt (Settings.getInstance().
             getProperty ("StudentSYNR", "2"));
        int studentRefDV = Integer.parseInt (Settings.getInstance().
             getProperty ("StudentREFDV", "0"));
        synr = studentSynr;
        refdv = studentRefDV;
        // With the defaults SYNR=2 and REFDV=0, busPeriod is crystalPeriod * 1 / 3. A non-numeric setting
        // makes parseInt throw.
        busPeriod = crystalPeriod * (refdv+1) / (synr+1);
        crgflg |= 0x1C;
        clksel |= 0x80;
    }

}
