/*
 * Groups game types into hold'em and Omaha families; each constant overrides the abstract method
 * to return the shared instance of its family's hand evaluator.
 */
package com.evlador.parser.model;

import com.evlador.parser.handevaluator.HandEvaluator;
import com.evlador.parser.handevaluator.OmahaHandEvaluator;
import com.evlador.parser.handevaluator.purejava.HoldEmHandEvaluator;

public enum GameParentType {
    HOLDEM {
        @Override
        public HandEvaluator getHandEvaluator() {
            return HoldEmHandEvaluator.getInstance();
        }
    }, OMAHA {
        @Override
        public HandEvaluator getHandEvaluator() {
            return OmahaHandEvaluator.getInstance();
        }
    };

    public abstract HandEvaluator getHandEvaluator();
}
