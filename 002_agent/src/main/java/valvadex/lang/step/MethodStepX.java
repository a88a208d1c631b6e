package valvadex.lang.step;

/** A traced method. */
public class MethodStepX extends Step {
}
