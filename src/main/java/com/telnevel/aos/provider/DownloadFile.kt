package com.telnevel.aos.provider

/**
 * 파일 다운로드 대상이 되는 파일 정보를 관리하는 클래스
 *
 *
 * @property name 파일 명
 * @property userAgent 사용자의 Agent
 * @property url 파일의 URL
 * @constructor
 */
data class DownloadFile(
    val name: String,
    val userAgent: String,
    val url: String
)
