package com.lorlanor.avl480btlibrary;

/**
 * Progress states published through Bt480Bluetooth.returnStatus; the warm-up and white-check tasks
 * set the Heal and WhiteCheck pairs.
 */
public enum _Return 
{
	//传回结果
	enumfirst,
	enumInitEquip,                   //初始化类
	enumInitportSuccess,             //初始化端口成功
    enumInitportFail,                //初始化端口失败
    enumStartHeal,                   //开始加热
    enumEndHeal,                     //加热完成
    enumStartWhiteCheck,             //开始白档检测
    enumEndWhiteCheck,               //白档检测完成
    enumStartTrans,                  //开始传送数据
    enumStopTrans,                   //停止传送数据
    enumGetValues                    //获取数据
}
