package com.callanex.manage;

/**
 * The answer to getUserActivity.
 */
public class ActivitiesApiResponse extends Activities {
}
