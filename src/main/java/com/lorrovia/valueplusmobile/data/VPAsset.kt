/*
 * Holds one asset record as a flat set of nullable, mutable properties, with no logic of its own.
 * Dates, periods and most codes are kept as raw strings, so parsing or validating them is left to
 * whoever reads them. Only the insurance value, the two quantities and the two sent/returned flags
 * have non-string types.
 */
package com.lorrovia.valueplusmobile.data

/**
 * Every property defaults to null, so VPAsset() builds an empty record that callers can fill field
 * by field, and on the JVM this also gives a no-argument constructor. Being a data class, equals,
 * hashCode, toString and copy cover every property, so two records are equal only when all fields
 * match. Because fields are var, changing one after the object is placed in a HashSet or used as a
 * HashMap key changes its hash and can make it unfindable there.
 */
data class VPAsset(
    var AssetNo                : String?    = null,
    var Description            : String?    = null,
    var AssetStatus            : String?    = null,
    var GroupCode              : String?    = null,
    var Category               : String?    = null,
    var ParentAssetNo          : String?    = null,
    var AlphaCode              : String?    = null,
    var Family                 : String?    = null,
    var CostCentre             : String?    = null,
    var Location               : String?    = null,
    var ContractCode           : String?    = null,
    var EntityCode             : String?    = null,
    var TrackingNo             : String?    = null,
    var AddedDate              : String?    = null,
    var AddedPeriod            : String?    = null,
    var EffDate                : String?    = null,
    var EffPeriod              : String?    = null,
    var DisposedDate           : String?    = null,
    var DisposedPeriod         : String?    = null,
    var PeriodWhenDisposed     : String?    = null,
    var OrderDocType           : String?    = null,
    var OrderNo                : String?    = null,
    var SalesDocType           : String?    = null,
    var SalesNo                : String?    = null,
    var SuspendedDate          : String?    = null,
    var SuspendedPeriod        : String?    = null,
    var PeriodWhenSuspended    : String?    = null,
    var InsuranceVal           : Double?    = null,
    var InspectCode            : String?    = null,
    var Quantity               : Int?       = null,
    var QuantityAlloc          : Int?       = null,
    var Phantom                : String?    = null,
    var ExistedErp             : String?    = null,
    var AltAssetNo             : String?    = null,
    var ProdSerialNo           : String?    = null,
    var AssetSent              : Boolean?   = null,
    var ReturnedToSupplier     : Boolean?   = null,
    var ApprovedBy1            : String?    = null,
    var ApprovedOn1            : String?    = null,
    var ApprovedBy2            : String?    = null,
    var ApprovedOn2            : String?    = null,
    var AssetAddress           : String?    = null,
    var AssetGcsLoc            : String?    = null,
    var UserId                 : String?    = null,
    var SysDate                : String?    = null
)
