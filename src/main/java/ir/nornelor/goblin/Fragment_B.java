package ir.nornelor.goblin;

/** The job-ads list: Fragment_C, with "for" = "est" in its arguments. */
public class Fragment_B extends Fragment_C {
}
