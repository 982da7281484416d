package com.evlador.parser.verification;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The result of verifying a single {@code Hand} against the accounting identities the data is
 * supposed to satisfy.
 *
 * <p>This is not a poker rules engine: it tells whether a record contradicts itself.</p>
 */
public final class HandVerification {

  /**
   * Whether and how a hand verified.
   */
  public enum Verdict {
    /**
     * All checks passed.
     */
    VALID,
    /**
     * At least one accounting identity was violated; see {@link #getFindings()}.
     */
    INVALID,
    /**
     * The hand could not be analysed: it threw an exception while being summarised.
     */
    UNVERIFIABLE
  }

  /**
   * One violated check.
   */
  public static final class Finding {

    private final HandProblem problem;
    private final String detail;

    Finding(final HandProblem problem, final String detail) {
      this.problem = Objects.requireNonNull(problem);
      this.detail = Objects.requireNonNull(detail);
    }

    public HandProblem getProblem() {
      return this.problem;
    }

    public String getDetail() {
      return this.detail;
    }

    @Override
    public String toString() {
      return this.problem + ": " + this.detail;
    }
  }

  private final Verdict verdict;
  private final List<Finding> findings;
  private final Throwable failure;

  private HandVerification(final Verdict verdict, final List<Finding> findings,
      final Throwable failure) {
    this.verdict = verdict;
    this.findings = Collections.unmodifiableList(findings);
    this.failure = failure;
  }

  static HandVerification of(final List<Finding> findings) {
    return new HandVerification(findings.isEmpty() ? Verdict.VALID : Verdict.INVALID, findings,
        null);
  }

  static HandVerification unverifiable(final Throwable failure) {
    return new HandVerification(Verdict.UNVERIFIABLE, Collections.<Finding>emptyList(), failure);
  }

  public Verdict getVerdict() {
    return this.verdict;
  }

  /**
   * Whether the hand verified.
   */
  public boolean isValid() {
    return this.verdict == Verdict.VALID;
  }

  public List<Finding> getFindings() {
    return this.findings;
  }

  /**
   * Whether any finding of the given kind was reported.
   */
  public boolean has(final HandProblem problem) {
    for (final Finding finding : this.findings) {
      if (finding.getProblem() == problem) {
        return true;
      }
    }
    return false;
  }

  /**
   * For {@link Verdict#UNVERIFIABLE}, the exception thrown while analysing the hand; {@code null}
   * otherwise.
   */
  public Throwable getFailure() {
    return this.failure;
  }

  @Override
  public String toString() {
    return this.verdict + (this.findings.isEmpty() ? "" : " " + this.findings);
  }
}
