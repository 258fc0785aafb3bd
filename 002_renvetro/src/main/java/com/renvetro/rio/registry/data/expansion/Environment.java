/*
 * Names the environment a data source runs in, split into UMB, ODAC and YUME families, and
 * converts to and from the three-value infra Environment. isYumeEnv is true only for the three
 * YUME constants, which override it. valueOf(infra) always yields an UMB constant, so a round trip
 * loses the family: YUME_UAT becomes UAT and then UMB_UAT.
 */
package com.renvetro.rio.registry.data.expansion;

/**
 * Enum representing all the possible environment a data source can be in
 *
 */
public enum Environment
{
    UMB_DEV, UMB_UAT, UMB_PRD, ODAC_DEV, ODAC_UAT, ODAC_PRD,
    YUME_DEV {
        @Override
        public boolean isYumeEnv() {
            return true;
        }
    },
    YUME_UAT {
        @Override
        public boolean isYumeEnv() {
            return true;
        }
    },
    YUME_PRD {
        @Override
        public boolean isYumeEnv() {
            return true;
        }
    };

    public boolean isYumeEnv() {
        return false;
    }

    public static Environment valueOf(com.renvetro.rio.registry.infra.Environment environment)
    {
        switch (environment) {
        case DEV:
            return UMB_DEV;
        case UAT:
            return UMB_UAT;
        case PRD:
            return UMB_PRD;
        // Any infra value other than DEV, UAT or PRD falls back to UMB_DEV.
        default:
            return UMB_DEV;
        }
    }

    /**
     * @return Legacy type of environment
     */
    public com.renvetro.rio.registry.infra.Environment legacyEnvironmentType()
    {
        switch (this) {
        case UMB_DEV:
        case ODAC_DEV:
        case YUME_DEV:
            return com.renvetro.rio.registry.infra.Environment.DEV;

        case UMB_UAT:
        case ODAC_UAT:
        case YUME_UAT:
            return com.renvetro.rio.registry.infra.Environment.UAT;

        case UMB_PRD:
        case ODAC_PRD:
        case YUME_PRD:
            return com.renvetro.rio.registry.infra.Environment.PRD;

        default:
            return com.renvetro.rio.registry.infra.Environment.DEV;
        }
    }
}
