/*
 * Models the outcome of one attempt to connect to the daemon as a sealed hierarchy. Success holds
 * the launch result and the process info it connected to. The Retry subtypes Unresponsive,
 * NonZeroExitCode and Failure each carry a version that may be null and a descriptor string that
 * their toString returns. Each class overrides equals and hashCode over its two constructor
 * values, so results compare by content.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.shared.DaemonExitCode

/**
 * Result of a single connection attempt to the daemon.
 */
public sealed interface DaemonConnectionResult {
    /**
     * Equality covers both launchResult and processInfo, but toString shows only the version, so
     * two successes that print the same can still be unequal.
     */
    public class Success(public val launchResult: DaemonLaunchResult, public val processInfo: DaemonProcessInfo) : DaemonConnectionResult {
        public val version: String
            get() = processInfo.version

        public override fun toString(): String = "Success($version)"

        public override fun equals(other: Any?): Boolean =
            this === other || other is Success &&
                launchResult == other.launchResult &&
                processInfo == other.processInfo

        public override fun hashCode(): Int {
            var result = launchResult.hashCode()
            result = 31 * result + processInfo.hashCode()
            return result
        }

    }
    /**
     * Groups every outcome that is not a success; callers can switch on the three subtypes or use
     * only the shared version and descriptor.
     */
    public sealed interface Retry : DaemonConnectionResult {
        public val bestEffortDaemonVersion: String?

        public val descriptor: String

    }
    public class Unresponsive(override val bestEffortDaemonVersion: String?, public val launchResult: DaemonLaunchResult) : Retry {
        public override val descriptor: String
            get() = "Unresponsive($bestEffortDaemonVersion)"

        public override fun toString(): String = descriptor

        public override fun equals(other: Any?): Boolean =
            this === other || other is Unresponsive &&
                bestEffortDaemonVersion == other.bestEffortDaemonVersion &&
                launchResult == other.launchResult

        public override fun hashCode(): Int {
            // A null version adds 0, so with a launchResult hash of h the result is 31 * 0 + h =
            // h.
            var result = bestEffortDaemonVersion?.hashCode() ?: 0
            result = 31 * result + launchResult.hashCode()
            return result
        }

    }

    public class NonZeroExitCode(override val bestEffortDaemonVersion: String?, public val launchResult: DaemonLaunchResult) : Retry {
        /**
         * The init block rejects a SUCCESS exit code through require, which throws
         * IllegalArgumentException, so this type always means the launch reported failure.
         */
        init {
            val exitCode = launchResult.exitCode
            require(exitCode != DaemonExitCode.SUCCESS) { "Exit code must not be 0: $exitCode" }
        }

        public override val descriptor: String
            get() = "NonZeroExitCode(${launchResult.exitCode}, $bestEffortDaemonVersion)"

        public override fun toString(): String = descriptor

        public override fun equals(other: Any?): Boolean =
            this === other || other is NonZeroExitCode &&
                bestEffortDaemonVersion == other.bestEffortDaemonVersion &&
                launchResult == other.launchResult

        public override fun hashCode(): Int {
            var result = bestEffortDaemonVersion?.hashCode() ?: 0
            result = 31 * result + launchResult.hashCode()
            return result
        }

    }
    /**
     * Throwable keeps identity equals unless a subclass overrides it, so two Failures normally
     * match only when they hold the same throwable instance.
     */
    public class Failure(override val bestEffortDaemonVersion: String?, public val throwable: Throwable) : Retry {
        /**
         * Uses the throwable's class name, not its message, so an IOException with no version
         * reads Failure(java.io.IOException, null).
         */
        public override val descriptor: String
            get() = "Failure(${throwable.javaClass.name}, $bestEffortDaemonVersion)"

        public override fun toString(): String = descriptor

        public override fun equals(other: Any?): Boolean =
            this === other || other is Failure &&
                bestEffortDaemonVersion == other.bestEffortDaemonVersion &&
                throwable == other.throwable

        public override fun hashCode(): Int {
            var result = bestEffortDaemonVersion?.hashCode() ?: 0
            result = 31 * result + throwable.hashCode()
            return result
        }

    }
}
