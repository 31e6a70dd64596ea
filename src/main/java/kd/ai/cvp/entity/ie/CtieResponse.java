/*
 * Algorithm result whose payload type is fixed to a list of CtieResultVO.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

import kd.ai.cvp.entity.AlgoResult;

public class CtieResponse extends AlgoResult<List<CtieResultVO>>{
}
