// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase): told when a showcase
// has appeared (enter) and when it has been dismissed and removed (exit).
package me.toptas.fancyshowcase.listener;

public interface AnimationListener {
    void onEnterAnimationEnd();

    void onExitAnimationEnd();
}
