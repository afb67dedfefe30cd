/*
 * Holds one shared registry, built when the class loads, that maps each strategy name to a single
 * instance of the install-once, keep-up-to-date or remove strategy.
 */
package com.fenvetro.dxsync.update.strategies;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Strategies {

    public static final Strategies INSTANCE = new Strategies();

    private final Map<String, Strategy> strategies;

    private Map<String, Strategy> initStrategies() {
        List<Strategy> strategyList = Arrays.asList(new InstallOnceStrategy(), new KeepUpToDateStrategy(), new RemoveStrategy());
        HashMap<String, Strategy> strategies = new HashMap<String, Strategy>();
        for (Strategy strategy : strategyList) {
            // Keys come from each strategy's own name, so two strategies with the same name would
            // leave only the later one.
            strategies.put(strategy.getName(), strategy);
        }
        return strategies;
    }

    public Strategy getStrategy(String name) {
        // Returns null for any name not registered here; matching is case-sensitive.
        return strategies.get(name);
    }

    private Strategies() {
        strategies = initStrategies();
    }
}
