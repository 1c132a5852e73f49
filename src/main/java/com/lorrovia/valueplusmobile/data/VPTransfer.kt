package com.lorrovia.valueplusmobile.data

//SourceType	SourceDocRef	UpliftNo	SrcCompanyName	SrcBranchName	SrcLocation	SrcDate	SrcUserId	SrcComment
//SrcGcsLoc	SrcAssetNo	DstCompanyName	DstBranchName	DstLocation	DstDate	DstUserId	DstComment
//DstGcsLoc	DstAssetNo	TrackingNo	TransferStatus	UserId	SysDate

data class VPTransfer (
      var SeqNo             :Int
    , var SourceType        :String?
    , var SourceDocRef      :String?
    , var UpliftNo          :String?
    , var SrcCompanyName    :String?
    , var SrcBranchName     :String?
    , var SrcLocation       :String?
    , var SrcDate           :String?
    , var SrcUserId         :String?
    , var SrcComment        :String?
    , var SrcGcsLoc         :String?
    , var SrcAssetNo        :String?
    , var DstCompanyName    :String?
    , var DstBranchName     :String?
    , var DstLocation       :String?
    , var DstDate           :String?
    , var DstUserId         :String?
    , var DstComment        :String?
    , var DstGcsLoc         :String?
    , var DstAssetNo        :String?
    , var TrackingNo        :String?
    , var TransferStatus    :String?
    , var UserId            :String?
    , var SysDate           :String?
)
